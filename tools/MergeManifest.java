/*
 * Indexes the app's components by fully qualified name, then reads the library manifests in
 * argument order. A component not yet indexed is imported whole and indexed, so a later library's
 * duplicate merges into it. One already present keeps its attributes and gains only the children
 * whose tag and android:name pair it lacks. Marked removals run after every library is merged. The
 * app document is then written, indented, to the output path.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A small stand-in for the Android Gradle plugin's manifest merger, for the manifest that Robolectric
 * reads: the app manifest plus the activities, services, receivers and providers (with their
 * meta-data) that library manifests declare, ${applicationId} replaced. Components that the app
 * already declares keep the app's attributes; their meta-data are merged.
 * Run as a single-file program: java tools/MergeManifest.java APP_MANIFEST OUT APP_PACKAGE LIB_MANIFEST...
 */
public class MergeManifest {
  static final String ANDROID = "http://schemas.android.com/apk/res/android";
  static final String TOOLS = "http://schemas.android.com/tools";
  static final List<String> KINDS = List.of("activity", "activity-alias", "service", "receiver", "provider");

  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document app = f.newDocumentBuilder().parse(new File(args[0]));
    String pkg = args[2];
    Element application = first(app.getDocumentElement(), "application");
    Map<String, Element> byName = new HashMap<>();
    for (Element c : children(application)) {
      // App names are qualified with the app package, so a relative ".Main" matches the absolute
      // name a library entry gets.
      if (KINDS.contains(c.getTagName())) byName.put(qualify(c.getAttributeNS(ANDROID, "name"), pkg), c);
    }
    for (int i = 3; i < args.length; i++) {
      File lib = new File(args[i]);
      // A missing library path is skipped rather than failing, as is a manifest without an
      // application element.
      if (!lib.isFile()) continue;
      Element root = f.newDocumentBuilder().parse(lib).getDocumentElement();
      String libPkg = root.getAttribute("package");
      Element libApp = first(root, "application");
      if (libApp == null) continue;
      for (Element c : children(libApp)) {
        if (!KINDS.contains(c.getTagName())) continue;
        // Substitution runs before the name is read, so a name written with ${applicationId}
        // resolves to the app package before lookup.
        substitute(c, pkg);
        String name = qualify(c.getAttributeNS(ANDROID, "name"), libPkg);
        // The absolute name is written back, so an imported copy no longer depends on the library
        // package it came from.
        c.setAttributeNS(ANDROID, "android:name", name);
        Element mine = byName.get(name);
        if (mine == null) {
          Element copy = (Element) app.importNode(c, true);
          application.appendChild(copy);
          byName.put(name, copy);
        } else {
          List<String> have = new ArrayList<>();
          // Children are keyed by tag and name, so app meta-data wins over library meta-data of
          // the same name; unnamed children such as intent-filter share the key "intent-filter|",
          // and once the app has one, a library's are not added.
          for (Element m : children(mine)) have.add(m.getTagName() + "|" + m.getAttributeNS(ANDROID, "name"));
          for (Element m : children(c)) {
            if (!have.contains(m.getTagName() + "|" + m.getAttributeNS(ANDROID, "name"))) {
              mine.appendChild(app.importNode(m, true));
            }
          }
        }
      }
    }
    // Runs last: a library component matching an app entry marked remove was merged into that
    // entry, so this drops the library's declaration too.
    removeMarked(application);
    var t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.INDENT, "yes");
    t.transform(new DOMSource(app), new StreamResult(new File(args[1])));
  }

  /** Drops each element marked tools:node="remove" (with what the libraries declared under the same name). */
  static void removeMarked(Element e) {
    // children returns a new list, so removing from e during the loop skips no sibling.
    for (Element c : children(e)) {
      if ("remove".equals(c.getAttributeNS(TOOLS, "node"))) e.removeChild(c);
      else removeMarked(c);
    }
  }

  /**
   * With pkg "a.b": ".Main" and "Main" both give "a.b.Main", while "x.Y" already holds a dot and
   * stays as it is.
   */
  static String qualify(String name, String pkg) {
    if (name.startsWith(".")) return pkg + name;
    return name.contains(".") ? name : pkg + "." + name;
  }

  static void substitute(Element e, String pkg) {
    NamedNodeMap attrs = e.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      // Only attribute values are rewritten; text content keeps any placeholder.
      Node a = attrs.item(i);
      a.setNodeValue(a.getNodeValue().replace("${applicationId}", pkg));
    }
    for (Element c : children(e)) substitute(c, pkg);
  }

  /**
   * Searches direct children only and gives null when none has the tag.
   */
  static Element first(Element parent, String tag) {
    for (Element c : children(parent)) if (c.getTagName().equals(tag)) return c;
    return null;
  }

  static List<Element> children(Element parent) {
    List<Element> out = new ArrayList<>();
    NodeList nl = parent.getChildNodes();
    // Only element nodes are kept, so whitespace text and comments between tags are skipped.
    for (int i = 0; i < nl.getLength(); i++) if (nl.item(i) instanceof Element el) out.add(el);
    return out;
  }
}
