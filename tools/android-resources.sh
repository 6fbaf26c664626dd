#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that Maven cannot put on a
# class path, links the app's resources with theirs through Debian's aapt, and generates the
# AndroidX packages' R classes. The app's own R.java is kept as written (public.xml pins its ids).
#   $1 AAR folder (files/ holds the copied .aar files)   $2 generated-sources folder   $3 framework-res.apk
set -euo pipefail
aars=$1 gen=$2 framework=$3
root=$(cd "$(dirname "$0")/.." && pwd)
classes=$root/target/classes test_classes=$root/target/test-classes
mkdir -p "$classes" "$test_classes"
rm -rf "$aars/res" "$aars/x" "$gen"
mkdir -p "$aars/res" "$aars/x" "$gen"
res_args=() packages=()
for aar in "$aars"/files/*.aar; do
    name=$(basename "$aar" .aar)
    x=$aars/x/$name
    unzip -q -o "$aar" -d "$x"
    # androidx.test (Robolectric's own dependency) is for the tests only.
    target=$classes
    case $name in androidx.test.*) target=$test_classes ;; esac
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$target"
    [ "$target" = "$test_classes" ] && continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
        cp -r "$x/res" "$aars/res/$name"
        res_args+=(-S "$aars/res/$name")
        packages+=("$package")
    fi
done
# Debian's aapt predates the <id/> shorthand of newer AARs.
grep -rl '<id name=' "$aars/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
# android:lStar (API 31) is unknown to Debian's framework-res.apk; only AndroidX declares it.
grep -rl 'android:lStar' "$aars/res" | xargs -r sed -i '/android:lStar/d'
# Debian's framework-res.apk (API 29) lacks android:dataExtractionRules (API 31) and the
# foregroundServiceType flag shortService (API 34): aapt links a copy of the manifest without them.
sed -E 's/ *android:(dataExtractionRules|foregroundServiceType)="[^"]*"//' \
    "$root/src/main/AndroidManifest.xml" > "$aars/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$aars/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
    -I "$framework" --extra-packages "$extra" -J "$gen" -F "$root/target/resources.apk"
# The app's R.java lives in src/main/java; its ids are the ones public.xml pins.
rm -f "$gen/com/selbelia/mntdisplay/R.java"
