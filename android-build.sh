#!/usr/bin/env bash
# Maven's generate-sources step, given the JDK's home and the AARs, colon-separated: puts the AARs' classes
# into target/classes, makes R with Debian's aapt and builds the stand-in library stubs/jni/fw_upgrade.c.
set -e
IFS=: read -ra aars <<< "$2"
rm -rf target/aar target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() packages=()
for aar in "${aars[@]}"; do
    dir=target/aar/$(basename "$aar" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
    [ ! -f "$dir/classes.jar" ] || (cd target/classes && jar xf "../../$dir/classes.jar")
    [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -d target/classes $(find target/generated-sources/r -name '*.java')
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/jni/fw_upgrade.c -o target/libfw_upgrade.so
