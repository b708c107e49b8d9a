#!/usr/bin/env bash
# Android build steps Maven cannot do itself. Args: <basedir> <target dir> <java.home>
# - unpack each AAR (copied by maven-dependency-plugin) : classes.jar -> target/classes,
#   res/ -> one aapt -S per library, manifest package -> --extra-packages
# - aapt: R.java for the app and every library (same ids) + resources apk for Robolectric
# - gcc: JNI library libnow.so
# - com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASE=$1; TARGET=$2; JHOME=$3
A=$TARGET/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$TARGET/classes" "$A/lib" "$A/test-classes" "$A/test-config/com/android/tools" \
         "$A/native" "$TARGET/generated-sources/r"

unpack() {  # <aar> <dir>
  rm -rf "$2"; mkdir -p "$2"; unzip -q -o "$1" -d "$2"
}
classes() {  # <unpacked aar dir> <dest>: copy classes.jar's classes (not META-INF) into dest
  [ -f "$1/classes.jar" ] || return 0
  unzip -q -o "$1/classes.jar" -d "$1/classes"
  rm -rf "$1/classes/META-INF"
  cp -r "$1/classes/." "$2/"
}

res_args=(); pkgs=()
for aar in "$A"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$A/lib/$name
  unpack "$aar" "$dir"
  classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
# AARs only the tests need (androidx.test:monitor etc. from robolectric): classes only
for aar in "$A"/test-aars/*.aar; do
  name=$(basename "$aar")
  [ -f "$A/aars/$name" ] && continue
  dir=$A/lib/test-$(basename "$aar" .aar)
  unpack "$aar" "$dir"
  classes "$dir" "$A/test-classes"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.ralvolin.rtt | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  -A "$BASE/src/main/assets" \
  -I "$FRAMEWORK" \
  --extra-packages "$extra" \
  -J "$TARGET/generated-sources/r" \
  -F "$A/resources.ap_"
gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
  -o "$A/native/libnow.so" "$BASE/stubs/now.c"
cp "$BASE/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"

cat > "$A/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.ap_
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_custom_package=com.ralvolin.rtt
PROPS
