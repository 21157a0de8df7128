#!/usr/bin/env bash
# Android build step run by Maven (generate-sources): puts the classes of the unpacked AARs on the
# class paths, makes R.java for the app and each support library with Debian's aapt, packs the
# resources, and writes the file through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# unzip answers 11 for a jar that holds nothing but META-INF
unpack_classes() {
    if [ -f "$1/classes.jar" ]; then
        unzip -qo "$1/classes.jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
    fi
}

for file in "$target"/aar/*/*.aar; do
    dir=${file%.aar}
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
done

res_args=()
packages=()
for aar in "$target"/aar/main/*/; do
    unpack_classes "$aar" "$target/classes"
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*/; do
    unpack_classes "$aar" "$target/aar/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -I "$framework" $([ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.mivorio.dev733682.app835404
PROPS
