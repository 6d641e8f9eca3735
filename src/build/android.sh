#!/usr/bin/env bash
# Does what the Android Gradle plugin would (see ../shared/BUILD.md): unzips the AARs that Maven copied into
# target/aar (target/aar-test for the tests), compiles the app's and the libraries' resources with Debian's
# aapt v1 into target/app.apk, and writes the R classes: the app's, and one per library package extending it.
set -euo pipefail
T=target X=target/aar-x G=target/generated-sources/r APP=com.altero.pugpigbolt
rm -rf $X $G && mkdir -p $X $G $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for a in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$X/$(basename "$a" .aar) out=$T/classes
  [[ $a == */aar-test/* ]] && out=$T/test-classes
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ -s "$d/R.txt" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1):$d/R.txt")
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3[1-9] "$d"/res/*-v3[1-9]-*
  # aapt v1 does not know some aapt2-era forms
  find "$d/res" -name '*.xml' -exec sed -i -E \
    -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
    -e 's/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item type="dimen" name="\1">\2<\/item>/g' \
    -e 's/<dimen name="([^"]*)">([0-9.]+)<\/dimen>/<item type="dimen" format="float" name="\1">\2<\/item>/g' \
    -e 's/"@id\//"@+id\//g' {} +
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/app.apk
R=$G/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' $R
for e in "${pkgs[@]}"; do
  p=${e%%:*} f=$G/${p//.//}/R.java
  [ "$p" = $APP ] || [ -f "$f" ] && continue
  mkdir -p "$(dirname "$f")"
  { echo "package $p; public final class R {"
    for t in $(cut -d' ' -f2 "${e#*:}" | sort -u); do echo "public static class $t extends $APP.R.$t {}"; done
    echo "}"; } > "$f"
done
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=%s/app.apk\nandroid_custom_package=%s\n' \
  $T $APP > $T/test-classes/com/android/tools/test_config.properties
