#!/usr/bin/env bash
# Build step (run by Maven in initialize): puts each AAR's classes on the class paths, makes R.java
# for the app and the AARs' packages and the resources apk with Debian's aapt, and tells
# Robolectric where they are (com/android/tools/test_config.properties).
set -euo pipefail
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aars/res
[ -f $T/aars/.done ] && [ $T/aars/.done -nt pom.xml ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $T/aars/.done)" ] && exit 0
pkgs=() resdirs=()
unpack() { # aar, classes folder
  local aar=$1 out=$2 tmp; tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ -f "$tmp/R.txt" ] && [ -s "$tmp/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$tmp/res" ]; then
    local r=$T/aars/res/$(basename "$aar" .aar)
    rm -rf "$r"; cp -r "$tmp/res" "$r"
    find "$r" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
    resdirs+=(-S "$r")
  fi
  rm -rf "$tmp"
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes; done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.example.papasapp$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
root=$(pwd)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.example.papasapp\n' \
  "$root/$T/resources.ap_" "$root/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
touch $T/aars/.done
