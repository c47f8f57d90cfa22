#!/usr/bin/env bash
# generate-sources helper: AAR dependencies from plain Maven (no Gradle, no Android SDK).
# Input: target/aars.txt = ':'-separated AAR paths written by dependency:build-classpath.
#  1. unzips each AAR's classes.jar and libs/*.jar into target/classes
#  2. links src/main/res + every AAR's res with aapt v1 against Debian's framework-res.apk:
#     R.java for the app package, the plug-in packages and every AAR package that has resources,
#     and target/resources.ap_ (resources.arsc + binary XML + assets) for Robolectric
#  3. writes Robolectric's com/android/tools/test_config.properties into target/test-classes
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PACKAGE=com.alvolor.petsrace
EXTRA_APP_PACKAGES=com.alvolor.unityplugin:com.alvolor.helpchatter
T=$PWD/target

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res=() pkgs=()
IFS=: read -ra aars < "$T/aars.txt" || true   # (the file has no trailing newline)
for aar in "${aars[@]}"; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    # aapt v1 rejects <id name=".."/> and format=".." on a declare-styleable's android: attr
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' -e '/name="android:/s/ format="[^"]*"//' {} +
  elif [ ! -s "$d/R.txt" ]; then
    continue                            # no resources at all: the library has no R class
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -n1 | cut -d'"' -f2)")
done
extra=$(printf '%s\n' ${EXTRA_APP_PACKAGES//:/ } "${pkgs[@]}" | grep -vx "$APP_PACKAGE" | sort -u | paste -sd:)

# -S order is precedence: app res first, then AARs in Maven's resolution order
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I "$FRAMEWORK_RES" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Robolectric 4.18.1 reads only manifest, apk and package; assets are served from the apk (-A)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
