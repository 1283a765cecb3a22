#!/usr/bin/env bash
# Run by Maven (generate-sources) after copy-dependencies put the AARs in target/aar: unpacks each
# AAR, puts its classes in target/classes, makes R for the app and for every AAR's package with
# Debian's aapt, compiles R there too, and tells Robolectric where the resources and manifest are.
set -euo pipefail
top=$PWD
cd target
rm -rf unpacked gen && mkdir -p unpacked gen classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
  dir=unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d classes
  done
  if [ -d "$dir/res" ]; then
    # Debian's aapt rejects <id name="x"/>; <item type="id"/> says the same.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$top/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/resources.ap_" \
  "$top/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
