#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AndroidX AARs that Maven copied to target/aar,
# puts their classes on the classpath, compiles their resources with the app's (Debian's aapt)
# into target/resources.ap_ and the R classes, and tells Robolectric where these are.
set -euo pipefail
t=$PWD/target
packages=()
res=()
for aar in "$t"/aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$t/classes" -x 'META-INF/*'; fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
mkdir -p "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -S src/main/res "${res[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.weltera.stickersespanol
PROPS
