#!/usr/bin/env bash
# Unpacks the AAR dependencies: their classes go to target/classes (the compile and test class
# paths), their resources are linked with the app's by Debian's aapt, which writes every R class
# and target/resources.ap_ (the resource package that Robolectric loads).
set -euo pipefail
B=$1
T=$B/target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=()
packages=()
for aar in "$T"/aar-files/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt reads no AAPT2-style <id name="x"/> in values files
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$B/src/main/res" "${res[@]}" -A "$B/src/main/assets" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$T/resources.ap_"
