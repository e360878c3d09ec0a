#!/usr/bin/env bash
# Build step (generate-sources): puts the AndroidX AARs' classes on the class path and compiles the
# app's manifest and resources with Debian's aapt, so that the app runs under Robolectric.
#  - classes.jar (and libs/*.jar) of each compile AAR go into target/classes, test-only AARs into
#    target/test-classes;
#  - aapt links src/main/res with every AAR's res into target/app.ap_ (read by Robolectric through
#    com/android/tools/test_config.properties) and writes the libraries' R classes, which are
#    compiled here; the app's own R.java stays the one in src/main/java (public.xml pins its ids).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
STAMP=$T/android-resources.stamp
if [ -f "$STAMP" ] && [ "$STAMP" -nt pom.xml ] && [ "$STAMP" -nt "$0" ] &&
   [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer "$STAMP")" ]; then
  exit 0
fi

mkdir -p $T/classes $T/test-classes $T/aar
main_aars=$(tr ':' '\n' < $T/aars-main.txt)
test_aars=$(tr ':' '\n' < $T/aars-test.txt | grep -vxF -f <(echo "$main_aars") || true)

unpack() { # aar, classes dir
  local dir=$T/aar/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}

res_args=() packages=()
for aar in $main_aars; do
  unpack "$aar" $T/classes
  dir=$T/aar/$(basename "$aar" .aar)
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Debian's aapt (API 29) reads neither the <id name=".."/> shorthand nor android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"( */)?>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#android:lStar=#app:android_lStar=#g' {} +
    res_args+=(-S "$dir/res")
  fi
done
for aar in $test_aars; do unpack "$aar" $T/test-classes; done

rm -rf $T/r-gen && mkdir -p $T/r-gen
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'com.zalnetix.posapp' | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -I $FRAMEWORK -J $T/r-gen --extra-packages "$extra" -F $T/app.ap_
rm -f $T/r-gen/com/zalnetix/posapp/R.java
find $T/r-gen -name R.java > $T/r-gen/sources.txt
javac -nowarn -d $T/classes @$T/r-gen/sources.txt

mkdir -p $T/test-classes/com/android/tools
echo "android_resource_apk=$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
touch "$STAMP"
