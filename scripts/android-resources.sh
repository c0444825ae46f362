#!/bin/sh
# Build step run by Maven (generate-sources): unpacks each aar so that javac and Robolectric see its
# classes, makes R for the app and every library package with Debian's aapt, and writes the config
# through which Robolectric finds the resources, manifest and assets.
# Usage: android-resources.sh AAR_DIR R_SOURCE_DIR TARGET_DIR
set -e
aars=$1
gen=$2
target=$3
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
libraries=""
packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        libraries="$libraries -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res $libraries \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/photoapp.ap_" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$target/photoapp.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=in.rennolia.photoapp
CONFIG
