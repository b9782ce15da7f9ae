#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class paths and runs
# Debian's aapt over the app's and the libraries' resources: R.java for every package and the
# resources apk that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# unzip says 11 when an archive has no manifest to leave out
unpack() { unzip -q -o "$1" -d "$2" -x 'META-INF/MANIFEST.MF' || [ $? -eq 11 ]; }

res_args=(-S src/main/res)
packages=()
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    [ "$scope" = test ] && [ -e "$T/aars/main/$(basename "$aar")" ] && continue
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unpack "$dir/classes.jar" "$out"
    for jar in "$dir"/libs/*.jar; do [ ! -e "$jar" ] || unpack "$jar" "$out"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt 1 reads neither <id name=…/> nor the android:lStar attribute
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -exec sed -i '/android:lStar/d' {} +
      res_args+=(-S "$dir/res")
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

# The manifest for the resources apk also lists ComponentActivity, which compose tests start.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" "${res_args[@]}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# core's ColorStateListItem lost android:lStar above; ResourcesCompat still reads the field.
grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" | while read -r f; do
  sed -i 's#\(public static final int ColorStateListItem_lStar *= *\([0-9x]*\);\)#\1\n        public static final int ColorStateListItem_android_lStar = \2;#' "$f"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melnovo.rs
PROPS
