#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AARs that copy-dependencies left in
# target/aar (classes onto the class paths, res to aapt), makes R and the resource APK with
# Debian's aapt, and makes the certificate of the VK stand-in (stubs/vk) with its trust store.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/vk

res=()
packages=()
for scope in main test; do
    out=$T/classes
    [ $scope = test ] && out=$T/test-classes
    for aar in $T/aar/$scope/*.aar; do
        [ -e "$aar" ] || continue
        dir=${aar%.aar}
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
        for jar in "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $out
        done
        if [ $scope = main ]; then
            [ -d "$dir/res" ] && res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_

if [ ! -f $T/vk/truststore.p12 ]; then
    keytool -genkeypair -keystore $T/vk/server.p12 -storetype PKCS12 -storepass changeit \
        -alias vk -keyalg RSA -validity 3650 -dname CN=api.vk.com \
        -ext san=dns:api.vk.com,dns:packages.example,dns:oauth.vk.com
    keytool -exportcert -keystore $T/vk/server.p12 -storepass changeit -alias vk -file $T/vk/server.cer
    keytool -importcert -noprompt -keystore $T/vk/truststore.p12 -storetype PKCS12 \
        -storepass changeit -alias vk -file $T/vk/server.cer
fi
