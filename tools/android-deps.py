#!/usr/bin/env python3
"""Pin the transitive closure of Google-published Android libraries (AARs) as a flat list in pom.xml.

Why: Google's POMs mix typed (<type>aar</type>) and untyped references to AAR-only artifacts, point at
Kotlin-multiplatform "root" artifacts that have no usable file, and Maven's nearest-wins would pick
versions lower than the libraries need.  So Maven's own transitive resolution is cut off
(exclusions *:*) for these artifacts, and this script computes the closure the way Gradle would
(highest requested version wins), restricted to versions that the repository actually serves.

Dev-time tool, not run by the build: edit android-deps.txt, run
    python3 tools/android-deps.py [--repo ~/.m2/repository]
and commit the rewritten block between the GENERATED markers in pom.xml.
"""
import argparse, os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
from collections import defaultdict

NS = {'m': 'http://maven.apache.org/POM/4.0.0'}
GOOGLE = ('androidx.', 'com.google.android.', 'com.airbnb.android', 'com.github.permissions-dispatcher')
IGNORE = {'org.jetbrains.kotlin:kotlin-stdlib-common', 'org.jetbrains.kotlin:kotlin-test-common',
          'org.jetbrains.kotlin:kotlin-test-annotations-common'}
BEGIN, END = '<!-- BEGIN GENERATED android deps (tools/android-deps.py) -->', '<!-- END GENERATED android deps -->'


def vkey(v):
    parts = re.split(r'[.\-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((1, int(p), ''))
        else:
            m = re.match(r'(alpha|beta|rc)(\d*)', p)
            rank = {'alpha': -3, 'beta': -2, 'rc': -1}.get(m.group(1), 0) if m else 0
            out.append((0, rank, int(m.group(2) or 0) if m else p))
    return out + [(0.5, 0, '')]  # release sorts after its pre-releases


def prerelease(v):
    return bool(re.search(r'-(alpha|beta|rc|dev)', v))


def plain(v):
    m = re.match(r'^[\[(]([^,\])]*)', v)  # "[1.7.6]" or "[1.0,2.0)" -> lower bound
    return m.group(1) if m else v


class Repo:
    def __init__(self, path):
        self.path = path
        self.poms = {}

    def _file(self, g, a, v, ext):
        return os.path.join(self.path, g.replace('.', '/'), a, v, f'{a}-{v}.{ext}')

    def _mvn(self, deps):
        """Ask Maven to fetch (g, a, version-or-range) POMs; failures are fine."""
        if not deps:
            return
        body = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                       f'<type>pom</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                       f'</exclusion></exclusions></dependency>' for g, a, v in sorted(deps))
        with tempfile.TemporaryDirectory() as d:
            with open(os.path.join(d, 'pom.xml'), 'w') as f:
                f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                        '<groupId>tmp</groupId><artifactId>fetch</artifactId><version>0</version>'
                        f'<packaging>pom</packaging><dependencies>{body}</dependencies></project>')
            subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(d, 'pom.xml'), 'dependency:resolve',
                            f'-Dmaven.repo.local={self.path}'], stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)

    def served(self, g, a):
        f = os.path.join(self.path, g.replace('.', '/'), a, 'maven-metadata-central.xml')
        if not os.path.exists(f):
            return []
        return [e.text for e in ET.parse(f).getroot().findall('versioning/versions/version')]

    def fetch_metadata(self, gavs):
        low = {}
        for g, a, v in gavs:
            if not self.served(g, a) and vkey(v) < vkey(low.get((g, a), v + '.9999')):
                low[(g, a)] = v
        self._mvn({(g, a, f'[{v},)') for (g, a), v in low.items()})

    def fetch_poms(self, gavs):
        self._mvn({(g, a, v) for g, a, v in gavs if not os.path.exists(self._file(g, a, v, 'pom'))})

    def pom(self, g, a, v):
        key = (g, a, v)
        if key not in self.poms:
            f = self._file(g, a, v, 'pom')
            self.poms[key] = ET.parse(f).getroot() if os.path.exists(f) else None
        return self.poms[key]


def pick(repo, g, a, wanted, soft=()):
    """Smallest served version >= the highest requested one (Gradle picks the highest request).
    soft: versions asked for by sibling constraints; honoured only when a served version meets them."""
    served = repo.served(g, a)

    def at_least(w):
        if w in served or not served:
            return w
        ok = [v for v in served if vkey(v) >= vkey(w) and (prerelease(w) or not prerelease(v))]
        return min(ok, key=vkey) if ok else None
    for w in sorted(soft, key=vkey, reverse=True):
        if vkey(w) > vkey(wanted) and at_least(w):
            return at_least(w)
    got = at_least(wanted)
    if got:
        return got
    if not served:  # a bare range such as "(,2.2]" leaves no version to ask for
        return wanted
    best = max([v for v in served if not prerelease(v)] or served, key=vkey)
    print(f'WARNING {g}:{a}: {wanted} not served, none newer; taking {best}', file=sys.stderr)
    return best


def deps_of(root):
    out = []
    for d in root.findall('m:dependencies/m:dependency', NS):
        t = lambda k: (d.findtext('m:' + k, default='', namespaces=NS) or '').strip()
        if t('scope') in ('test', 'provided', 'system') or t('optional') == 'true':
            continue
        if f"{t('groupId')}:{t('artifactId')}" in IGNORE:
            continue
        out.append((t('groupId'), t('artifactId'), plain(t('version'))))
    return out


def is_kmp_root(root, a):
    """A Kotlin-multiplatform root: its POM just points at a-android / a-jvm; it has no usable file."""
    names = {d[1] for d in deps_of(root)}
    return root.findtext('m:packaging', default='jar', namespaces=NS) == 'pom' or \
        any(f'{a}-{s}' in names for s in ('android', 'jvm'))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--repo', default=os.path.expanduser('~/.m2/repository'))
    ap.add_argument('--roots', default='android-deps.txt')
    ap.add_argument('--pom', default='pom.xml')
    args = ap.parse_args()
    repo = Repo(args.repo)
    roots = []
    for line in open(args.roots):
        line = line.split('#')[0].split()
        if line:
            g, a, v = line[1].split(':')
            roots.append((line[0], g, a, v))

    sel = {}
    for it in range(20):
        req, constraints = defaultdict(set), defaultdict(set)
        main_ga, seen, frontier, google_seen = set(), set(), [], set()
        frontier = [(g, a, v, s == 'main') for s, g, a, v in roots]
        while frontier:
            repo.fetch_metadata({(g, a, v) for g, a, v, m in frontier if g.startswith(GOOGLE)})
            for g, a, v, m in frontier:
                req[(g, a)].add(v)
            nodes = [(g, a, sel.get((g, a)) or pick(repo, g, a, v), m) for g, a, v, m in frontier]
            repo.fetch_poms({(g, a, v) for g, a, v, m in nodes if g.startswith(GOOGLE)})
            nxt = []
            for g, a, v, m in nodes:
                if ((g, a), m) in seen:
                    continue
                seen.add(((g, a), m))
                if m:
                    main_ga.add((g, a))
                if not g.startswith(GOOGLE):
                    continue  # a normal Maven Central jar: Maven resolves its own dependencies
                root = repo.pom(g, a, v)
                if root is None:
                    print(f'WARNING no POM for {g}:{a}:{v}', file=sys.stderr)
                    continue
                nxt += [(dg, da, dv, m) for dg, da, dv in deps_of(root)]
                for d in root.findall('m:dependencyManagement/m:dependencies/m:dependency', NS):
                    t = lambda k: (d.findtext('m:' + k, default='', namespaces=NS) or '').strip()
                    if t('groupId').startswith(GOOGLE) and t('scope') != 'import':
                        constraints[(t('groupId'), t('artifactId'))].add(plain(t('version')))
            frontier = nxt
        # AndroidX POMs list their sibling artifacts in <dependencyManagement>: Gradle aligns them (same
        # version for a whole group such as lifecycle-*), so a sibling that is in the graph is raised too.
        new = {ga: (pick(repo, *ga, max(vs, key=vkey), constraints.get(ga, ())) if ga[0].startswith(GOOGLE)
                    else max(vs, key=vkey)) for ga, vs in req.items()}
        if new == sel:
            break
        sel = new
    else:
        print('WARNING: no fixpoint after 20 rounds', file=sys.stderr)

    pom_text = open(args.pom).read()
    head, rest = pom_text.split(BEGIN)
    _, tail = rest.split(END)
    handwritten = set(re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>', head + tail))
    dm = re.search(r'<dependencyManagement>(.*?)</dependencyManagement>', head + tail, re.S)
    managed = set(re.findall(r'<groupId>([^<]+)</groupId>\s*<artifactId>([^<]+)</artifactId>', dm.group(1))) if dm else set()
    boms = {(g, a[:-len('bom')]) for g, a in managed if a.endswith('-bom')}  # kotlin-bom -> kotlin-*

    def is_managed(g, a):
        return (g, a) in managed or any(g == bg and a.startswith(bp) for bg, bp in boms)
    lines = []
    for (g, a), v in sorted(sel.items()):
        if (g, a) in handwritten:
            continue
        scope = '' if (g, a) in main_ga else '<scope>test</scope>'
        if g.startswith(GOOGLE):
            root = repo.pom(g, a, v)
            if root is None or is_kmp_root(root, a):
                continue
            typ = root.findtext('m:packaging', default='jar', namespaces=NS)
            typ = '<type>aar</type>' if typ == 'aar' else ''
            excl = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
        else:
            typ, excl = '', ''
        ver = '' if is_managed(g, a) else f'<version>{v}</version>'
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId>{ver}'
                     f'{typ}{scope}{excl}</dependency>')
    open(args.pom, 'w').write(head + BEGIN + '\n' + '\n'.join(lines) + '\n    ' + END + tail)
    print(f'{len(lines)} dependencies written to {args.pom}', file=sys.stderr)


if __name__ == '__main__':
    main()
