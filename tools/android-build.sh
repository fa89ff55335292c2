#!/usr/bin/env bash
# Maakt van de AARs die Maven in target/aar zette een class path en R:
# - classes.jar van elke AAR naar target/classes (test-AARs naar target/test-classes);
# - R.java van src/main/res met de res/ van elke AAR, via Debian's aapt, plus het
#   resource-pakket dat Robolectric leest (target/resources.ap_).
# Gebruik: tools/android-build.sh <target-map> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # unpack <scope> <classes-map>
    for aar in "$target/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    done
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
unpack compile "$target/classes"
unpack test "$target/test-classes"

res=()
packages=()
for aar in "$target/aar/compile"/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
