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
# Assets plus a throwaway CloudFront signing key (PKCS#8 DER) that AwsProcessor reads; made per build, never committed.
assets="$target/merged-assets"
rm -rf "$assets" && mkdir -p "$assets" && cp -r "$root/src/main/assets/." "$assets"
[ -f "$target/aws-pk.der" ] || openssl genpkey -quiet -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -outform DER -out "$target/aws-pk.der"
cp "$target/aws-pk.der" "$assets/aws-pk.der"
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" -A "$assets" -I "$framework" "${args[@]}" \
    --custom-package com.dc.angry.abstraction --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.dc.angry.abstraction
PROPS
