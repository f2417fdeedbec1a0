#!/usr/bin/env bash
# What the Android Gradle plugin would do, for Maven: opens the AARs that Maven copied to target/aars,
# puts their classes beside the app's, links every resource with Debian's aapt into one resource apk,
# writes the libraries' R classes, merges the assets and tells Robolectric where all of it is.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
BIO=node_modules/@aparajita/capacitor-biometric-auth/android/src/main
rm -rf $T/aar $T/assets $T/generated-sources/r $T/test-libs $T/test-config
mkdir -p $T/aar $T/classes $T/assets $T/generated-sources/r $T/test-libs $T/test-config/com/android/tools

res=(-S src/main/res -S $CAP/res -S $BIO/res)
packages=com.getcapacitor.android:com.aparajita.capacitor.biometricauth
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  # Maven puts no AAR on a class path: their classes join the app's.
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $T/classes
  done
  rm -rf $T/classes/META-INF
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads no <id name=""/>, and android:lStar (API 31) is unknown to its framework-res:
    # a local attr keeps the field R.styleable.ColorStateListItem_android_lStar that core reads.
    find "$dir/res" -name 'values*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" ?/>#<attr name="android_lStar" format="float"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
for aar in $T/test-aars/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d $T/aar/$name && cp $T/aar/$name/classes.jar "$T/test-libs/${name%-*}.jar"
done

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
# The app's own R is src/main/java/fr/dorladex/foyer/R.java, whose ids res/values/public.xml pins.
rm -f $T/generated-sources/r/fr/dorladex/foyer/R.java

cat > $T/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=fr.dorladex.foyer
PROPS
