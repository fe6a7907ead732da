#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to target/aars (its classes.jar into target/classes, where javac and
# surefire see it), then links the app's resources with each unpacked AAR's resources by Debian's aapt2 against Debian's framework-res.apk:
# writes the R classes (the app's, the packages the code imports R from, and each AAR's package) to
# target/generated-sources/r, the resource package to target/resources.ap_, and the file through which
# Robolectric finds them (com/android/tools/test_config.properties on the class path). Argument: the build dir.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
t="${1:-$base/target}"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/res-compiled" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes"
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  if [ ! -d "$t/aar/$name" ]; then
    unzip -q -o "$aar" -d "$t/aar/$name"
    [ -f "$t/aar/$name/classes.jar" ] && unzip -q -o "$t/aar/$name/classes.jar" -d "$t/classes"
  fi
done
mkdir -p "$t/res-compiled" "$t/generated-sources/r" "$t/classes/com/android/tools"
packages="air.com.fentenex.moovz:com.fentenex.core:im.ene.toro"
overlays=()
for dir in "$t"/aar/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$t/res-compiled/$name.zip"
    overlays+=(-R "$t/res-compiled/$name.zip")
  fi
done
aapt2 compile --dir "$base/src/main/res" -o "$t/res-compiled/app.zip"
stable=()
[ -f "$base/src/main/stable-ids.txt" ] && stable=(--stable-ids "$base/src/main/stable-ids.txt")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" "${overlays[@]}" \
  "$t/res-compiled/app.zip" --auto-add-overlay "${stable[@]}" \
  -A "$base/src/main/assets" --java "$t/generated-sources/r" --extra-packages "$packages" -o "$t/resources.ap_"
cat > "$t/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=air.com.interactech.moovz
android_merged_assets=$base/src/main/assets
PROPS
