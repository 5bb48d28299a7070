#!/usr/bin/env bash
# Called by pom.xml (generate-sources): unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, and packages the app's, Capacitor's and the AARs'
# resources and assets with Debian's aapt into target/app.apk, writing the libraries' R classes.
# Last, it writes the file through which Robolectric finds that apk and the manifest.
set -euo pipefail
cap=$1
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/aar-x $t/classes $t/assets $t/generated-sources/r $t/test-classes/com/android/tools

res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $t/classes
    done
    # aapt 10 reads ids only as <item type="id">.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} + 2>/dev/null || true
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# androidx.core uses android:attr/lStar (API 31), which API 29's framework-res lacks: a tiny
# package "android" declares it under its real id.
l=$t/lstar
mkdir -p $l/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $l/AndroidManifest.xml
cat > $l/res/values/public.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $l/AndroidManifest.xml -S $l/res -F $l/lstar.apk

cp -r "$cap"/assets/. $t/assets/
cp -r src/main/assets/. $t/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" \
  -A $t/assets -I $fw -I $l/lstar.apk -F $t/app.apk -m \
  -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$extra"

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_custom_package=ai.fendalor.health
PROPS
