#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the AARs that Maven copied to
# target/aars-*, puts their classes on the compile classpath (target/classes) or, for test-only
# AARs, in target/test-aar-classes, and runs Debian's aapt over the app's and the AARs'
# resources: R classes for every package that reads its own R, and the resource apk
# (with assets) that Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
framework_res=$1
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"

res_args=()
packages=(com.evnetix.screenshotactivity)
for aar in "$target"/aars-all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$target/aars-main/$name.aar" ]; then dest="$target/classes"; else dest="$target/test-aar-classes"; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    if [ "$dest" = "$target/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor a format on an android: attribute
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I "$framework_res" -J "$target/generated-sources/r" \
    --custom-package com.zalravio.colorreplacecamera --extra-packages "$extra" \
    -F "$target/resources.ap_"

config="$target/classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zalravio.colorreplacecamera
EOF
