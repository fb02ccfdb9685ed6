#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
# target/aar/classes (Kotlin's class path) and from there into target/classes (everyone else's),
# or into target/test-classes for test AARs, and their res/ is compiled with
# src/main/res by Debian's aapt into target/resources.ap_ and one R class per package. Robolectric
# finds that package and the manifest through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/classes"
mkdir -p "$t/aar/classes" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

# The SDK's own R packages; androidx.cardview keeps the R.java of src/main/java.
packages=(com.draviza.sdk.base com.draviza.sdk.area.base com.draviza.sdk.area.tw com.draviza.sdk.bbg
          com.draviza.sdk.faq com.draviza.sdk.facebook com.draviza.sdk.google)
res=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
    dir=$t/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    classes=$t/aar/classes
    [[ $aar == "$t"/aar/test/* ]] && classes=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 wants <item type="id"> where newer AARs write <id>.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && [ "$package" != androidx.cardview ] && packages+=("$package")
done

cp -alf "$t/aar/classes/." "$t/classes/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -J "$t/generated-sources/r" --extra-packages "$extra" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.draviza.sdk
PROPERTIES
