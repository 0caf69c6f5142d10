#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the support library AARs, builds the
# app's generated assets and the native engine stand-in, links all resources with aapt into R,
# and tells Robolectric where the manifest, resources and assets are.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/native" "$t/assets"

res_args=()
packages=com.talsafen.offlinelib:com.talsafen.content:com.talsafen.promtservicelib:com.talsafen.drawermenu
for aar in "$t"/aars/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        dest=$t/classes
        case "$name" in androidx.test*) dest=$t/test-classes ;; esac
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*'
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages=$packages:$pkg
    fi
done

# assets: the repo's own files, then the data that each build/make-*.sh makes from text sources
rm -rf "$t/assets"; mkdir -p "$t/assets"
if [ -d "$root/src/main/assets" ]; then cp -r "$root/src/main/assets/." "$t/assets/"; fi
for script in "$root"/build/make-*.sh; do
    if [ -f "$script" ]; then bash "$script" "$t/assets"; fi
done

# native engine stand-in (stubs/native): libPromtTranslator and the empty libraries Translator loads
if [ -d "$root/stubs/native" ] && ls "$root"/stubs/native/*.c >/dev/null 2>&1; then
    jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
    echo > "$t/native/empty.c"
    for lib in crystax gnustl_shared langs promtrange promtldb; do
        gcc -shared -fPIC -o "$t/native/lib$lib.so" "$t/native/empty.c"
    done
    gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libPromtTranslator.so" "$root"/stubs/native/*.c
fi

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    -A "$t/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" \
    --extra-packages "$packages" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.talsafen.offline
CFG
