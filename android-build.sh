#!/usr/bin/env bash
# Android build steps that Maven lacks, run by the pom at generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes where javac and the tests see
# them, runs aapt once over the app's and the libraries' resources (R classes and the packaged
# resources that Robolectric reads), and makes the TLS trust and hosts file that point Reddit's
# fixed https host at the stand-in in stubs/.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes"
for aar in $(ls "$target"/aar/*.aar | sort); do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip exits 11 for a jar that holds nothing but META-INF.
        [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=melrorix.monitorforreddit
EOF

tls=$target/test-tls
if [ ! -f "$tls/reddit.p12" ]; then
    mkdir -p "$tls"
    keytool -genkeypair -alias oauth.reddit.com -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=oauth.reddit.com -ext SAN=dns:oauth.reddit.com -storetype PKCS12 \
        -keystore "$tls/reddit.p12" -storepass changeit -keypass changeit
fi
echo "127.0.0.1 oauth.reddit.com" > "$tls/hosts"
