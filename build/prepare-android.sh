#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX AARs that copy-dependencies put in target/aar,
# compiles the app's resources with Debian's aapt into target/resources.ap_ and the R classes, takes
# Capacitor's JSObject from its npm package and makes the API stand-in's TLS key pair.
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r"
resources=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only in their long form.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        resources+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" -A src/main/assets \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

jsobject="$target/generated-sources/capacitor/com/getcapacitor/JSObject.java"
if [ ! -f "$jsobject" ]; then
    mkdir -p "$target/npm" "$(dirname "$jsobject")"
    (cd "$target/npm" && npm pack --silent @capacitor/android@6.2.2 > /dev/null)
    tar -xzOf "$target/npm/capacitor-android-6.2.2.tgz" \
        package/capacitor/src/main/java/com/getcapacitor/JSObject.java > "$jsobject"
fi

if [ ! -f "$target/stub-trust.p12" ]; then
    keytool -genkeypair -alias api -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.updates.example \
        -ext SAN=dns:api.updates.example -keystore "$target/stub-server.p12" -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias api -keystore "$target/stub-server.p12" -storepass changeit -file "$target/stub-server.cer"
    keytool -importcert -noprompt -alias api -file "$target/stub-server.cer" \
        -keystore "$target/stub-trust.p12" -storetype PKCS12 -storepass changeit
fi
