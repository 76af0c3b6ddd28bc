#!/bin/bash
# unpacks each AAR, puts its classes in target/classes, builds R and the resource table with aapt
set -e
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aar; mkdir -p $T/aar $T/classes $T/generated-sources/r
pkgs=(); res=()
for f in $T/aar-files/*.aar; do
  d=$T/aar/$(basename $f .aar); mkdir -p $d; unzip -qo $f -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes || [ $? = 11 ]; fi
  done
  if [ -s $d/R.txt ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    if [ -d $d/res ]; then res+=(-S $d/res); fi
  fi
done
# aapt v1 knows ids only as items
find $T/aar -path "*/res/values*/*.xml" -exec sed -i -E "s|<id name=\"([^\"]*)\"\s*/>|<item name=\"\1\" type=\"id\"/>|g" {} +
# attributes newer than the framework-res that aapt is given
find $T/aar -path "*/res/values*/*.xml" -exec sed -i -E "/<attr name=\"android:lStar\"\s*\/>/d" {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:) -F $T/resources.ap_
