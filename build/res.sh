#!/usr/bin/env bash
# Build step run by pom.xml (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path (target/classes, or target/test-classes for test AARs),
# packages the app's and the libraries' resources with aapt into target/app.apk for Robolectric,
# keeps the libraries' R classes (the app's own R.java stays hand-written) and writes
# Robolectric's test_config.properties.
set -euo pipefail
FRAMEWORK="$1"
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/kotlin-src
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/kotlin-src
RES_ARGS=()
PKGS=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  case "$name" in monitor-*|espresso-*|core-1.[0-9]*-alpha*|junit-*) out=$T/test-classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$out"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qq -o "$j" -d "$out"; done
  # aapt 1 reads <item type="id"> only, takes no format on android: attributes, and needs @+id
  # where a layout names an id before the view that defines it.
  [ -d "$dir/res/values" ] && sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' "$dir"/res/values/*.xml
  [ -d "$dir/res/layout" ] && sed -i 's|"@id/|"@+id/|g' "$dir"/res/layout/*.xml
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
  -I "$FRAMEWORK" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -J $T/generated-sources/r -F $T/app.apk
# The app's R.java is hand-written; the ids it holds are pinned in res/values/public.xml.
rm -f $T/generated-sources/r/cn/jaltavio/link/R.java
# Kotlin sources in the build: all but the other-version files listed in build/excluded.txt.
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' \
  | grep -v -x -F -f ../../../build/excluded.txt | tar -cf - -T - | tar -xf - -C ../../../$T/kotlin-src)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.apk
android_custom_package=cn.jaltavio.link
PROPS
