#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that copy-dependencies left in
# target/aar, puts their classes into target/classes, compiles the resources with Debian's aapt into R
# classes and target/resources.ap_, and tells Robolectric where they are.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar"/*/ "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt1 predates these aapt2-era forms: lStar (API 31), format on redeclared android: attrs, <id/>.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#' \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#' {} +
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$t/generated-sources/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/generated-sources/r" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.my.youngamSesinCall
END
