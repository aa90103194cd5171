#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder: puts the AARs'
# classes on the class paths and runs aapt for R.java, resources.ap_ and Robolectric's
# test_config.properties. Input: target/aar-compile.txt, target/aar-test.txt (dependency plugin).
set -euo pipefail
T=$PWD/target
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"

# list FILE: the AAR paths of a ':'-separated class path file, one a line
list() { [ -s "$1" ] && tr ':' '\n' < "$1" | grep -v '^$' || true; }

# unpack AAR CLASSES_DIR: unzips the AAR once under target/aar, its jars into CLASSES_DIR each run
unpack() {
  local d="$T/aar/$(basename "$1" .aar)"
  if [ ! -d "$d" ] || [ "$1" -nt "$d" ]; then
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$1" -d "$d"
  fi
  local j
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  echo "$d"
}

res=() pkgs=com.mukesh.countrypicker
while read -r aar; do
  d=$(unpack "$aar" "$T/classes")
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p" ;; esac
done < <(list "$T/aar-compile.txt")

# Test-only AARs (e.g. androidx.test:monitor from Robolectric): classes only.
while read -r aar; do
  grep -qF "$aar" "$T/aar-compile.txt" || unpack "$aar" "$T/test-classes" > /dev/null
done < <(list "$T/aar-test.txt")

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$pkgs" -F "$T/resources.ap_"
# aapt writes a Manifest.java per package for the <permission>; the app has its own.
find "$T/generated-sources/r" -name Manifest.java -delete

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=tn.creativeteam.chargi
PROPS
