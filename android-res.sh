#!/usr/bin/env bash
# Android resource step of the Maven build; the pom runs it in generate-sources, right after
# dependency:list has written target/aars.txt (every resolved AAR: scope and file).
# It makes:
#   target/classes, target/test-classes  each AAR's classes.jar + libs/*.jar, unpacked (test-scoped AARs
#                                         into test-classes), since Maven puts no AAR on a class path
#   target/generated-sources/r           R.java for the app package and for every AAR package that has
#                                         resources (library classes use their own R; only the app build makes it)
#   target/resources.ap_                 app + AAR resources compiled by aapt: Robolectric's binary resources
#   target/test-classes/com/android/tools/test_config.properties   tells Robolectric where those are
# Needs: aapt, android-framework-res, unzip (.ci/run installs them)
set -euo pipefail
cd "$(dirname "$0")"
T=target
MANIFEST=src/main/AndroidManifest.xml
FW=/usr/share/android-framework-res/framework-res.apk   # Debian 12: Android 10 (API 29) framework resources
# Framework attributes newer than that framework-res which AAR resources use, as name:format:id; the
# ids are android.R.attr's: javap -constants -cp android-all-*.jar 'android.R$attr' | grep NAME
NEW_ATTRS="lStar:float:0x01010647"                         # API 31, used by androidx.core >= 1.7

for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: no $tool; run: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f "$FW" ] || { echo "android-res.sh: no $FW; run: apt-get install -y android-framework-res" >&2; exit 1; }

pkg_of() { sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$1"; }
APP_PKG=$(pkg_of "$MANIFEST")

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/assets"
RES=(-S src/main/res); ASSETS=(); PKGS=(); n=0
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
while read -r line; do                  # "g:a:aar[:classifier]:version:scope:/path/to/file.aar"
  line=${line%% -- *}
  file=${line##*:}; rest=${line%:*}; scope=${rest##*:}; ga=${line%%:aar:*}
  dir="$T/aar/${ga/:/.}"; n=$((n + 1))
  unzip -q -o "$file" -d "$dir"
  dest="$T/classes"; [ "$scope" = test ] && dest="$T/test-classes"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt (v1) rejects two things that AGP writes into an AAR's values files:
    #   <id name="x"/>                         -> <item type="id" name="x"/>
    #   <attr format="..." name="android:x"/>  -> <attr name="android:x"/>  (re-declared framework attr)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    RES+=(-S "$dir/res")                 # after the app's res: the first -S that has a resource wins
  fi
  if [ -d "$dir/assets" ]; then ASSETS+=(-A "$dir/assets"); fi
  if [ -s "$dir/R.txt" ]; then PKGS+=("$(pkg_of "$dir/AndroidManifest.xml")"); fi
done < <(grep -E '^ +[^ ]+:aar:' "$T/aars.txt")

# The missing framework attributes go into a second include, a tiny "android" package made by aapt
# that holds them under their real ids; Robolectric's SDK 35 framework has them under the same ids.
INCLUDES=(-I "$FW")
have=$(aapt dump resources "$FW" 2>/dev/null | grep -o ' android:attr/[A-Za-z0-9_]*:' || true)
extra=""
for spec in $NEW_ATTRS; do
  IFS=: read -r name format id <<<"$spec"
  grep -q " android:attr/$name:" <<<"$have" ||
    extra+="  <attr name=\"$name\" format=\"$format\"/><public type=\"attr\" name=\"$name\" id=\"$id\"/>"$'\n'
done
if [ -n "$extra" ]; then
  E="$T/aar/android-extra"
  mkdir -p "$E/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$E/AndroidManifest.xml"
  printf '<resources>\n%s</resources>\n' "$extra" > "$E/res/values/public.xml"
  aapt package -f -x -M "$E/AndroidManifest.xml" -S "$E/res" -F "$E.apk"
  INCLUDES+=(-I "$E.apk")
fi

EXTRA_PKGS=$(printf '%s\n' "${PKGS[@]}" | sort -u | { grep -vxE "$APP_PKG|" || true; } | paste -sd: -)
XP=(); if [ -n "$EXTRA_PKGS" ]; then XP=(--extra-packages "$EXTRA_PKGS"); fi
# With two "android" includes aapt warns, once per look-up, that their attr tables differ in length,
# and that it cannot find the format of an extra attr used in an XML file (it compiles the value anyway): noise.
aapt package -f -m --auto-add-overlay -M "$MANIFEST" "${RES[@]}" "${ASSETS[@]}" "${INCLUDES[@]}" \
    -J "$T/generated-sources/r" "${XP[@]}" -F "$T/resources.ap_" 2>&1 |
  { grep -vE 'entry count inconsistent|is beyond type entryCount|is larger than entry count|Package not found for resource #0101' || true; }

B=$(pwd)
MERGED_ASSETS=$B/$T/assets; [ -d src/main/assets ] && MERGED_ASSETS=$B/src/main/assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/$MANIFEST
android_merged_assets=$MERGED_ASSETS
android_resource_apk=$B/$T/resources.ap_
android_custom_package=$APP_PKG
EOF
echo "android-res.sh: $n AARs; resources from $(( ${#RES[@]} / 2 )) res dirs; R.java for $APP_PKG and $(printf '%s' "$EXTRA_PKGS" | tr : '\n' | grep -c . || true) library packages"
