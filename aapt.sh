#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the androidx and zxing AARs
# on the class path, adds the Tesseract language data to the assets and runs aapt, which writes
# the R classes of the app and of its AARs and the resource package Robolectric loads.
# Usage: bash aapt.sh <framework-res.apk>
set -euo pipefail
framework=$1
t=target
rm -rf $t/aar/x $t/assets
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/assets/tessdata
res=() packages=()
for aar in $t/aar/main/*.aar; do
  x=$t/aar/x/$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes -x 'META-INF/*' || true; fi
  done
  if [ -d "$x/res" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand
    { grep -rlE '<id name=' "$x/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$x/res")
  fi
  if [ -s "$x/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
    # androidx.cardview keeps the R class of the first commit
    if [ "$p" != androidx.cardview ]; then packages+=("$p"); fi
  fi
done
for aar in $t/aar/test/*.aar; do
  x=$t/aar/x/test-$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  unzip -qo "$x/classes.jar" -d $t/test-classes -x 'META-INF/*' || true
done
for lang in spa eng; do
  cp /usr/share/tesseract-ocr/5/tessdata/$lang.traineddata $t/assets/tessdata/
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -J $t/generated-sources/r -F $t/app.ap_ -S src/main/res "${res[@]}" -A $t/assets \
  ${extra:+--extra-packages "$extra"}
