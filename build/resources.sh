#!/usr/bin/env bash
# Puts the AARs' classes on the class path and compiles every resource with Debian's aapt into
# target/soundrecorder.ap_, generating R for the app, the SDK's packages and each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"

# unpack DIR OUT: each .aar under DIR into target/aar/<name>, its jars' classes into OUT
unpack() {
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar)
    [ -d "$t/aar/$n" ] && continue
    unzip -qo "$a" -d "$t/aar/$n"
    for j in "$t/aar/$n"/classes.jar "$t/aar/$n"/libs/*.jar; do
      [ -e "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]
    done
    echo "$n" >> "$t/aar/.$(basename "$2")"
  done
}
unpack "$t/aars" "$t/classes"
unpack "$t/test-aars" "$t/test-classes"

res=() pkgs=net.fenvaro.promotionsdk
while read -r n; do
  d="$t/aar/$n"
  [ -d "$d/res" ] || continue
  # aapt v1 with the API-29 framework cannot read three things in these AARs' values
  find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g;
      s{<attr format="[^"]*" name="(android:[^"]*)"}{<attr name="$1"}g;
      s{<attr name="(android:[^"]*)" format="[^"]*"}{<attr name="$1"}g;
      s{\s*<attr name="android:lStar"\s*/>}{}g;'
  res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
done < "$t/aar/.classes"

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$fw" -S src/main/res "${res[@]}" "${assets[@]}" \
  -J "$t/generated-sources/r" -F "$t/soundrecorder.ap_" --extra-packages "$pkgs"

# core 1.9.0 reads this API-31 field on SDK 31 and later
find "$t/generated-sources/r" -name R.java -print0 | xargs -0 perl -pi -e \
  's{^(\s*)public static final int ColorStateListItem_lStar=(\d+);}{$1public static final int ColorStateListItem_lStar=$2;\n$1public static final int ColorStateListItem_android_lStar=$2;}'
