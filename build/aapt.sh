#!/usr/bin/env bash
# Before compiling: unpacks the aars that Maven copied to target/aar, puts their classes into
# target/classes, and makes R for the app, cn.obnonor.framework and each aar package with Debian's
# aapt, plus the resources file and test_config.properties that Robolectric reads.
set -eu
cd "$(dirname "$0")/.."
t=$PWD/target gen=$PWD/target/generated-sources/aapt
rm -rf "$gen" "$t/aar-unpacked"
mkdir -p "$gen" "$t/classes" "$t/test-classes/com/android/tools"
res=() pkgs=(cn.obnonor.framework)
for aar in $(find "$t/aar" -name '*.aar' | sort); do
  rel=${aar#"$t/aar/"} && d=$t/aar-unpacked/${rel//\//_}
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=cn.brarano.assistant\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
