#!/usr/bin/env bash
# Unpacks each AAR (its classes onto the class path), then makes R (com.dc.angry.abstraction.R and each AAR's
# own R) and the resource apk that Robolectric loads.
set -euo pipefail
target=$1 framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes"
for file in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$file" .aar)"
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file" classes.jar res AndroidManifest.xml)
    [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
done
args=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aar/*/; do
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] || continue
    args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -A "$root/src/main/assets" -I "$framework" "${args[@]}" \
    --custom-package com.dc.angry.abstraction --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dc.angry.abstraction
PROPS
