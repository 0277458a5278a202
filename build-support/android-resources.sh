#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aar/{main,test}
# into something javac and Robolectric can use:
#   1. explodes each AAR into target/aar/exploded/<name>/
#   2. unpacks its classes.jar (+ libs/*.jar) into target/classes (main AARs)
#      or target/test-classes (test-scope AARs, e.g. androidx.test:monitor)
#   3. runs Debian's aapt over src/main/res + every AAR's res/ -> R.java for the
#      app package and every library package, and target/resources.ap_
#   4. writes com/android/tools/test_config.properties so Robolectric loads that apk
# Usage: android-resources.sh <basedir> <build-dir>
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$2
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install -y android-framework-res" >&2; exit 1; }

unzip_to() { # <zip> <dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"
  else (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1"); fi
}

EXPLODED=$TARGET/aar/exploded
rm -rf "$EXPLODED"; mkdir -p "$EXPLODED" "$TARGET/classes" "$TARGET/test-classes"
res_args=(); packages=()
for scope in main test; do
  [ -d "$TARGET/aar/$scope" ] || continue
  [ "$scope" = main ] && classes=$TARGET/classes || classes=$TARGET/test-classes
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$EXPLODED/$name
    unzip_to "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip_to "$jar" "$classes"
    done
    rm -rf "$classes/META-INF"
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && packages+=("$pkg")
    fi
  done
done

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
packages+=(com.ralrolor.mobihelp)  # R for the bundled helpdesk SDK
extra=$(IFS=:; echo "${packages[*]}")
assets_args=(); [ -d "$APP_ASSETS" ] && assets_args=(-A "$APP_ASSETS")
# app res first: with several -S the leftmost wins; --auto-add-overlay lets the
# library dirs add resources the app does not define.
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$APP_RES" "${res_args[@]}" "${assets_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$GEN" -F "$TARGET/resources.ap_" \
  ${extra:+--extra-packages "$extra"}

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
CFG=$TARGET/generated-test-resources/robolectric/com/android/tools
mkdir -p "$CFG"
# the keys Robolectric 4.18's DefaultManifestFactory reads (assets travel inside the apk)
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-resources: ${#packages[@]} AAR packages, R.java in $GEN, apk $TARGET/resources.ap_"
