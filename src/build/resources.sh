#!/usr/bin/env bash
# Called by pom.xml: compiles src/main/res with the AARs' resources through Debian's aapt, writes the
# libraries' R classes, puts the AARs' classes on the class path (Maven puts no AAR there) and tells
# Robolectric where the resources are. The app's own R.java is the committed one.
set -euo pipefail
t=target
rm -rf "$t/aar/unpacked" "$t/aar/test-classes" "$t/generated-sources/aapt"
mkdir -p "$t/aar/unpacked" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools" "$t/assets"
res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d="$t/aar/unpacked/$(basename "$aar" .aar)"
  [ ! -d "$d" ] || continue  # the test scope lists the main AARs again
  unzip -qo "$aar" -d "$d"
  case "$aar" in */main/*) out="$t/classes" ;; *) out="$t/aar/test-classes" ;; esac
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$out"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's shorthand <id name="..."/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
rm "$t/generated-sources/aapt/com/midefen/apps/nightclock/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=com.midefen.apps.nightclock
CONFIG
