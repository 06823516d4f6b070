#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources). Maven puts no AAR on a class path, so this
# unpacks the Android libraries that the dependency plugin listed in target/aars-*.txt: their
# classes go to target/classes (test-only ones to target/test-classes), their resources are linked
# with the app's by Debian's aapt into R.java (target/generated-sources/r) and target/app.ap_,
# which Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_dirs=()
packages=()
jars=()

# unpack AAR CLASSES_DIR
unpack() {
    local out="$T/aars/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$2"
            jars+=("$jar")
        fi
    done
    if [ -d "$out/res" ] && [ "$2" = "$T/classes" ]; then
        # aapt v1 (Android 10) reads only the older forms of these resources
        rm -rf "$out"/res/*-v3[0-9]*
        local fractions=$(grep -rhoE '<dimen name="[^"]*">-?[0-9.]+%<' "$out/res" | cut -d'"' -f2)
        find "$out/res" -name '*.xml' -exec sed -i -E \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
            -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' \
            -e 's/"@id\//"@+id\//g' \
            -e 's#<dimen name="([^"]*)">(-?[0-9.]+%)</dimen>#<item name="\1" type="fraction">\2</item>#g' {} +
        for name in $fractions; do
            find "$out/res" -name '*.xml' -exec sed -i "s#@dimen/$name<#@fraction/$name<#g" {} +
        done
        res_dirs+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    fi
}

for aar in $(tr ':' ' ' < "$T/aars-main.txt"); do unpack "$aar" "$T/classes"; done
for aar in $(tr ':' ' ' < "$T/aars-test.txt"); do unpack "$aar" "$T/test-classes"; done

# R classes only for the libraries whose classes read them (all of them would be far too large)
used=$(for jar in "${jars[@]}"; do unzip -p "$jar" | grep -aoE '[A-Za-z0-9_/]+/R\$[a-z]+' || true; done \
    | sed 's#/R\$.*##; s#/#.#g' | sort -u)
extra=()
for p in "${packages[@]}"; do
    if grep -qxF "$p" <<< "$used"; then extra+=("$p"); fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res_dirs[@]}" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
