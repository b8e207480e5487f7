#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks every AAR, puts its classes into target/classes,
# makes R for the app and every library package and the resource apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf $out/aars $out/generated-sources/r
mkdir -p $out/aars $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
# The old support library first, so that AndroidX's copies of the classes both hold win.
aars=$(tr ':' '\n' < $out/aars.txt | awk '{print (/com\/android\/support\// ? 0 : 1) "\t" $0}' | sort -s -k1,1 | cut -f2)
res=(); packages=()
for aar in $aars; do
    dir=$out/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $out/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # The support library's res clashes with AndroidX's: its R is made from AndroidX's resources.
    [[ "$aar" == */com/android/support/* ]] || { [ -d "$dir/res" ] && res+=(-S "$dir/res"); }
done
rm -rf $out/classes/META-INF
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^me\.daldabex\.parivaar$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -J $out/generated-sources/r -F $out/resources.ap_
mkdir -p $out/assets
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_custom_package=me.daldabex.parivaar
PROPS
