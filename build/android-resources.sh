#!/bin/sh
# Unpacks the AARs' classes into target/classes and links the app's resources with Debian's aapt:
# target/taquilla.ap_ for Robolectric, and R classes of the AARs' packages (their ids only).
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-unpacked $T/aar-res $T/generated-sources/r
mkdir -p $T/classes $T/aar-res/values $T/generated-sources/r
packages=""
for aar in $T/aar/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../../$dir/classes.jar")
    packages="$packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
{
    echo '<resources>'
    cat $T/aar-unpacked/*/res/values/values.xml 2>/dev/null |
        sed -n -e 's/.*<id name="\([^"]*\)".*/\1/p' -e 's/.*<item name="\([^"]*\)" type="id".*/\1/p' |
        sort -u | sed 's/.*/    <item type="id" name="&"\/>/'
    echo '</resources>'
} > $T/aar-res/values/ids.xml
first=$(echo $packages | cut -d' ' -f1)
rest=$(echo $packages | cut -d' ' -f2- | tr ' ' ':')
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-res \
    -A src/main/assets -I $FRAMEWORK -F $T/taquilla.ap_ \
    -m -J $T/generated-sources/r --custom-package "$first" --extra-packages "$rest"
