#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the AndroidX AARs' classes on the class paths, links
# src/main/res with Debian's aapt for Robolectric's binary resources, fails when aapt gives an id
# of the committed R.java another value, and leaves the libraries' R classes for javac.
# Usage: link-resources.sh BASEDIR BUILD_DIRECTORY
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk
work=$out/aapt
gen=$out/generated-sources/aapt
# The libraries whose R.id ComponentActivity.setContentView reads, by AAR name prefix and package.
libraries="activity-:androidx.activity lifecycle-runtime-:androidx.lifecycle.runtime
lifecycle-viewmodel-2:androidx.lifecycle.viewmodel savedstate-:androidx.savedstate"

rm -rf "$work" "$gen"
mkdir -p "$work/unpacked" "$work/res" "$work/r" "$gen" "$out/classes" \
    "$out/test-classes/com/android/tools"

# Unpacks one AAR and copies its classes.jar and libs/*.jar into a class folder.
unpack() {
    local dir=$work/unpacked/$(basename "$1" .aar) jar
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
for aar in "$out"/aar/main/*.aar; do unpack "$aar" "$out/classes"; done
for aar in "$out"/aar/test/*.aar; do
    [ -f "$out/aar/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

# aapt 1 rejects the <id name=".."/> tag of the libraries' values: rewrite it in a copy.
overlays=()
packages=()
for entry in $libraries; do
    prefix=${entry%%:*}
    dir=$(ls -d "$work/unpacked/$prefix"* | head -n 1)
    cp -r "$dir/res" "$work/res/$prefix"
    sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        "$work/res/$prefix"/values/*.xml
    overlays+=(-S "$work/res/$prefix")
    packages+=("${entry#*:}")
done

aapt package -f --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${overlays[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -m -J "$work/r" -F "$work/resources.ap_"

# Every id of the committed R.java must come out of aapt with the same value.
committed=$base/src/main/java/co/bravinor/saferoom/R.java
linked=$work/r/co/bravinor/saferoom/R.java
ids() { # prints "type name decimal" for each id of an R.java
    awk '/static final class|static class/ { for (i = 1; i <= NF; i++) if ($i == "class") type = $(i + 1) }
        /static (final )?int [A-Za-z_0-9]+ ?= ?(0x)?[0-9a-f]+;/ {
            line = $0; sub(/.*int /, "", line); gsub(/[ ;]/, "", line); split(line, kv, "=")
            print type, kv[1], kv[2]
        }' "$1" | while read -r type name value; do printf '%s %s %d\n' "$type" "$name" "$value"; done
}
missing=$(comm -23 <(ids "$committed" | sort) <(ids "$linked" | sort))
if [ -n "$missing" ]; then
    echo "aapt gave these ids of R.java other values:" >&2
    echo "$missing" >&2
    exit 1
fi

# The libraries' R classes go to javac; the app's own R stays the committed one.
for package in "${packages[@]}"; do
    mkdir -p "$gen/${package//.//}"
    cp "$work/r/${package//.//}/R.java" "$gen/${package//.//}/"
done

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$work/resources.ap_
EOF
