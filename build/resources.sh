#!/usr/bin/env bash
# Puts the classes of every unpacked AAR on the class paths and makes R and the resource
# package with aapt from the app's manifest and res/ together with every AAR's res/.
# Called by Maven (generate-sources) with the build directory, into whose aars/ and test-aars/
# the AARs are copied.
set -euo pipefail
cd "$(dirname "$0")/.."
t=${1:-target}
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aars/*.aar $t/test-aars/*.aar; do
  [ -f "$a" ] && [ ! -d "${a%.aar}" ] && unzip -qqo "$a" -d "${a%.aar}"
done
for d in $t/aars/*/ $t/test-aars/*/; do
  [ -d "$d" ] || continue
  out=$t/classes; case $d in $t/test-aars/*) out=$t/test-classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $out
  done
done
res=() pkgs=()
for d in $t/aars/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
# aapt writes a Manifest class for the app's own permissions; the checked-in one stays.
rm -f $t/generated-sources/r/com/callerix/android/Manifest.java
top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.callerix.android
P
