#!/usr/bin/env bash
# Compiles the app's resources with Debian's aapt, together with Capacitor's and every AAR's
# (target/aars.txt, from prep-deps.sh), into target/res.apk; writes the libraries' and Capacitor's
# R classes to target/generated-sources/r (the app's own R.java is hand-written and stays), and
# Robolectric's test_config.properties. Maven runs it in generate-sources.
# Usage: scripts/aapt.sh [local repository, default ~/.m2/repository]
set -euo pipefail
cd "$(dirname "$0")/.."
repo=${1:-$HOME/.m2/repository}
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
gen=$t/generated-sources/r
rm -rf "$gen" "$t/assets" && mkdir -p "$gen" "$t/aar" "$t/lstar/res/values" "$t/assets"

# framework-res.apk is API 29; androidx.core uses android:lStar (API 31): a tiny package adds it.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >"$t/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  >"$t/lstar/res/values/attrs.xml"
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -F "$t/lstar.apk" 2>/dev/null

# The first -S wins: the app, Capacitor, then the AARs.
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
while IFS=: read -r g a v; do
  d=$t/aar/$g.$a-$v
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qo "$repo/${g//.//}/$a/$v/$a-$v.aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
    # aapt does not know <id name="x"/> in values files.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done <"$t/aars.txt"

cp -r src/main/assets/. "$t/assets/"
cp "$cap/assets/native-bridge.js" "$t/assets/"
aapt package -f --auto-add-overlay --non-constant-id -m -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$t/lstar.apk" \
  --min-sdk-version 23 --target-sdk-version 34 --extra-packages "$packages" \
  -J "$gen" -F "$t/res.apk" 2>"$t/aapt.log" || { cat "$t/aapt.log"; exit 1; }
rm "$gen/com/torlaro/iptv/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat >"$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/res.apk
android_custom_package=com.torlaro.iptv
EOF
