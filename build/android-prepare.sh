#!/usr/bin/env bash
# Makes the Android libraries usable by a plain Maven build: unpacks each AAR's classes into the
# class output folders and links the app's resources with theirs through Debian's aapt into
# target/android/resources.apk, writing the R classes to target/generated-sources/r.
# Called by exec-maven-plugin in generate-sources; argument: the framework-res.apk to link against.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/aar $t/android $t/generated-sources/r

tr ':' '\n' < $t/aar-runtime.txt | grep . > $t/aar-runtime.lst || true
tr ':' '\n' < $t/aar-test.txt | grep . | grep -vxFf $t/aar-runtime.lst > $t/aar-test.lst || true

unpack() { # aar, classes folder
  local aar=$1 out=$2 dir
  dir=$t/aar/$(basename "$aar" .aar)
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    # aapt 1 rejects <id name=".."/> in values: write the older form
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
    [ -f "$dir/classes.jar" ] || { echo "Could not unpack $aar" >&2; exit 1; }
    touch "$dir/.done"
  fi
  if [ ! -f "$out/.aar-$(basename "$aar")" ]; then
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$out" && unzip -qo "$OLDPWD/$jar" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true)
    done
    touch "$out/.aar-$(basename "$aar")"
  fi
}
while read -r aar; do unpack "$aar" $t/classes; done < $t/aar-runtime.lst
while read -r aar; do unpack "$aar" $t/test-classes; done < $t/aar-test.lst

# The manifest aapt and Robolectric see: package is the application id, .X names made absolute
ns=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
appid=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' src/main/java/com/brivaza/bfandroid/BuildConfig.java)
sed -e "s/package=\"$ns\"/package=\"$appid\"/" -e "s/android:name=\"\./android:name=\"$ns./g" \
  src/main/AndroidManifest.xml > $t/android/AndroidManifest.xml

res=(-S src/main/res)
extra="$appid:com.brivaza.bfsdk:com.brivaza.bfcommon"
while read -r aar; do
  dir=$t/aar/$(basename "$aar" .aar)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra="$extra:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done < $t/aar-runtime.lst

rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $t/android/AndroidManifest.xml -I "$framework" "${res[@]}" -A src/main/assets \
  --custom-package "$ns" --extra-packages "$extra" \
  -J $t/generated-sources/r -F $t/android/resources.apk
