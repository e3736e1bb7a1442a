#!/bin/bash
# Android resources and AAR contents for a Maven build (run by exec-maven-plugin at generate-sources).
#   1. unzips every AAR that dependency:list wrote to target/aar-list.txt; puts classes.jar (and
#      libs/*.jar) into target/classes (compile/runtime scope) or target/test-classes (test scope)
#   2. copies the AARs' res/ folders, rewriting what aapt v1 cannot read (aapt2-only syntax, attributes
#      newer than the API 29 framework-res.apk)
#   3. merges the library manifests' components into the app manifest (tools/MergeManifest.java)
#   4. runs aapt v1: app res/ + library res/ as overlays -> target/aapt/resources.ap_ (for Robolectric)
#      and R.txt; tools/GenR.java writes each library package's R.java from its AAR's R.txt
#   5. checks the checked-in app R.java against the ids aapt assigned (aapt's app R.java is not used)
#   6. writes target/test-classes/com/android/tools/test_config.properties
#   7. writes the app's BuildConfig (DEBUG, VERSION_NAME), as the Android Gradle plugin would
# Usage: aapt-res.sh BASEDIR TARGETDIR APP_PACKAGE VERSION_NAME DEBUG
set -euo pipefail
base=$1 target=$2 pkg=$3 version=$4 debug=$5
framework=/usr/share/android-framework-res/framework-res.apk
FRAMEWORK_API=29   # framework-res.apk of Debian's android-framework-res 10.0.0
if ! command -v aapt >/dev/null || [ ! -f $framework ]; then
  echo "aapt-res.sh: needs Debian packages aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2
  exit 1
fi

work=$target/aapt
x=$work/aar                      # unzipped AARs
mkdir -p $x $target/classes $target/test-classes $target/generated-sources/aapt

# ---- 1. unzip AARs, classes onto the class path ------------------------------------------------------
# target/aar-list.txt (dependency:list): "   group:artifact:aar:version:scope:/path/to/file.aar"
libs=()                          # unzipped AAR folders, compile/runtime ones first
while read -r scope aar; do
  d=$x/$(basename $(dirname $(dirname "$aar")))-$(basename $(dirname "$aar"))-$(echo "$aar" | md5sum | cut -c1-8)
  dest=$target/classes; [ $scope = test ] && dest=$target/test-classes
  stamp=$dest/META-INF/aar-unpacked/$(basename $d)   # in the class folder: a fresh target/classes redoes it
  if [ ! -f $stamp ] || [ "$aar" -nt $stamp ]; then
    rm -rf $d; mkdir -p $d $(dirname $stamp)
    unzip -qo "$aar" -d $d
    rm -rf $d/jni $d/lint.jar
    for j in $d/classes.jar $d/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $dest; fi
    done
    rm -rf $dest/META-INF/MANIFEST.MF $dest/module-info.class $dest/META-INF/versions
    touch $stamp
  fi
  libs+=($d)
done < <(awk -F: '$3=="aar" { for (i=4; i<=NF && substr($i,1,1)!="/"; i++); p=$i; for (j=i+1; j<=NF; j++) p=p":"$j
                               sub(/ .*/, "", p); print ($(i-1)=="test" ? "test" : "main"), p }' $target/aar-list.txt | sort -s -k1,1)

# ---- 2. library res/ folders, made readable for aapt v1 ----------------------------------------------
res_args=(-S $base/src/main/res)
rtxt=()                          # PACKAGE=path/R.txt of every library that has resources
for d in "${libs[@]}"; do
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ "$p" != "$pkg" ] && [ -s $d/R.txt ] && rtxt+=("$p=$d/R.txt")
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] || continue
  r=$d/res-aapt1
  if [ ! -d $r ] || [ $d/AndroidManifest.xml -nt $r ]; then
    rm -rf $r; mkdir -p $r
    for sub in $d/res/*; do
      q=$(basename $sub)
      # drop folders for API levels above the framework's (values-v31, color-v31, ...): their attributes
      # (android:lStar, ...) are unknown to API 29's framework-res.apk; the base folders remain.
      v=$(echo $q | grep -o -- '-v[0-9]*$' | tr -dc 0-9 || true)
      [ -n "$v" ] && [ "$v" -gt $FRAMEWORK_API ] && continue
      cp -r $sub $r/
    done
    # aapt2 <macro> (material 1.12): inline @macro/name with its value, then drop the definitions
    if grep -qs '<macro ' $r/values/values.xml; then
      grep -o '<macro name="[^"]*">[^<]*</macro>' $r/values/values.xml |
        sed 's#<macro name="\([^"]*\)">\([^<]*\)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#' > $d/macros.sed
      grep -rl '@macro/' $r | xargs -r sed -i -f $d/macros.sed
      sed -i '/<macro name=/d' $r/values/values.xml
    fi
    # aapt v1 refuses a forward @id/ reference inside a layout; @+id/ declares it on the spot
    find $r -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
    find $r -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<dimen name="\([^"]*\)">\([-0-9.]*%p\?\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
      -e '/<attr name="android:lStar"\/>/d'
  fi
  res_args+=(-S $r)
done

# ---- 3. manifest: the app's plus the libraries' components (Robolectric reads the one inside the apk) -------
manifest=$work/AndroidManifest.xml
java $base/tools/MergeManifest.java $base/src/main/AndroidManifest.xml $manifest $pkg $(for d in "${libs[@]}"; do echo $d/AndroidManifest.xml; done)

# ---- 4. aapt ---------------------------------------------------------------------------------------
gen=$target/generated-sources/aapt
rm -rf $gen $work/r-java; mkdir -p $gen $work/r-java
aapt package -f -m --auto-add-overlay --no-crunch \
  -M $manifest -I $framework "${res_args[@]}" \
  -J $work/r-java --output-text-symbols $work \
  -F $work/resources.ap_
# library R classes: each library's own R.txt symbols with the final ids (not aapt's --extra-packages,
# which repeats all ~7000 symbols in each of ~60 packages: 240 MB of Java)
java $base/tools/GenR.java $work/R.txt $gen "${rtxt[@]}"

# ---- 5. the app's own R: keep the checked-in one, but fail if aapt gave other ids -----------------------
app_r=$base/src/main/java/${pkg//.//}/R.java
if [ -f $app_r ]; then
  awk '/static final class/{t=$5} /static final int .*= *0x/{n=$5; v=$7; sub(/;/,"",v); print t, n, tolower(v)}' $app_r | sort > $work/R.checked-in
  awk '$1=="int"{print $2, $3, tolower($4)}' $work/R.txt | sort > $work/R.aapt
  missing=$(comm -23 $work/R.checked-in $work/R.aapt)
  if [ -n "$missing" ]; then
    echo "aapt-res.sh: ids in $app_r that aapt did not assign (check res/values/public.xml):" >&2
    echo "$missing" | head -20 >&2
    exit 1
  fi
else
  cp -r $work/r-java/. $gen/     # no checked-in R.java: use aapt's
fi

# ---- 6. where Robolectric finds them (read by org.robolectric.internal.DefaultManifestFactory) ----------
mkdir -p $target/test-classes/com/android/tools
cat > $target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$work/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$pkg
EOF

# ---- 7. BuildConfig ---------------------------------------------------------------------------------
mkdir -p $gen/${pkg//.//}
cat > $gen/${pkg//.//}/BuildConfig.java <<EOF
package $pkg;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String APPLICATION_ID = "$pkg";
    public static final String VERSION_NAME = "$version";
}
EOF
