#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes into target/classes, and
# their resources for aapt, which then makes R for the app and for each library package.
set -euo pipefail
cd "$(dirname "$0")/../.."
out=target app=com.lantavia.antivirus framework=/usr/share/android-framework-res/framework-res.apk
rm -rf $out/aar-res $out/generated-sources/r
mkdir -p $out/classes $out/aar-res $out/generated-sources/r $out/classes/com/android/tools
for aar in $out/aars/*.aar; do
  dir=$out/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" || [ $? = 11 ]
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -x META-INF/MANIFEST.MF -d $out/classes || [ $? = 11 ]; fi
  done
done
python3 src/build/fixres.py $out/aar-res $framework
res=(-S src/main/res) pkgs=(com.bd.android.shared)
for dir in $out/aar-res/*/; do
  [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  [ -f "$dir/AndroidManifest.xml" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
# aapt 1 knows the framework of Android 10, which has no specialUse service type (Android 14).
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $out/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M $out/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I $framework --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=$app
PROPS
