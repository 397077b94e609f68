#!/usr/bin/env bash
# Called by the Maven build (generate-sources): puts the unpacked AARs' classes on the class path
# (target/classes), runs Debian's aapt over src/main/res and every AAR's res/ to write R.java for
# the app and each library package, and packs the resources for Robolectric.
# `build/aapt.sh check DIR` only compiles the resources into DIR (to check them).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
for a in $T/aar-files/*.aar; do
  d=$T/aars/$(basename "$a" .aar)
  [ "$d/.done" -nt "$a" ] 2>/dev/null || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    # aapt 1 knows <item type="id">, not the newer <id> tag
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
    touch "$d/.done"; }
done
res=(-S src/main/res); pkgs=()
for d in $T/aars/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
if [ "${1:-}" = check ]; then
  mkdir -p "$2"
  exec aapt package -f -m --auto-add-overlay -J "$2" -M src/main/AndroidManifest.xml "${res[@]}" -I $FW --extra-packages "$extra"
fi
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
for d in $T/aars/*/; do
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] || continue
    stamp="$T/classes/.unzipped-$(echo "$j" | tr '/' '_')"
    [ "$stamp" -nt "$j" ] 2>/dev/null && continue
    unzip -qo "$j" -d $T/classes && touch "$stamp"
  done
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" -I $FW --extra-packages "$extra" -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.teldaza.app
P
printf '#!/usr/bin/env bash\nexec bash %s/build/aapt.sh check "$1"\n' "$PWD" > $T/aapt-check.sh
