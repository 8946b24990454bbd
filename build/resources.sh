#!/bin/bash
# Unpacks the aars and the viewpagerindicator apklib, and runs aapt over the app's and the libraries' res:
# R sources go to target/generated-sources/r, the resource table to target/resources.ap_ (read by Robolectric).
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
rm -rf $T/aar-unpacked $T/viewpagerindicator $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" 'classes.jar' 'res/*' -d "$d" || [ $? -eq 11 ]
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes
  [ -d "$d/res" ] && RES+=(-S "$d/res")
done
for aar in $T/test-aars/*.aar; do  # test-only aars (androidx.test monitor): surefire adds their classes
  [ -f "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/test-aar.jar && unzip -qo $T/test-aar.jar -x 'META-INF/*' -d $T/test-aar-classes
done
V=$T/viewpagerindicator
unzip -qo $T/aars/library-2.4.1.apklib -d $V
find $V/src -name '*.java' | xargs sed -i \
  -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' \
  -e 's/android\.support\.v4\.view\.PagerAdapter/androidx.viewpager.widget.PagerAdapter/g' \
  -e 's/android\.support\.v4\.view\./androidx.core.view./g' \
  -e 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/'
RES+=(-S $V/res)
PKGS=androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.drawerlayout
PKGS=$PKGS:androidx.viewpager:androidx.customview:androidx.activity:androidx.vectordrawable
PKGS=$PKGS:androidx.vectordrawable.animated:androidx.coordinatorlayout:androidx.cursoradapter:androidx.loader
PKGS=$PKGS:androidx.swiperefreshlayout:androidx.savedstate:androidx.lifecycle:androidx.multidex
PKGS=$PKGS:com.viewpagerindicator:com.belrolia.librarywidget:com.mivavan.about:com.belrolia.rambooster
PKGS=$PKGS:com.ralrolor.mobihelp
aapt package -f -m --auto-add-overlay --extra-packages $PKGS -M src/main/AndroidManifest.xml -S src/main/res \
  "${RES[@]}" -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
rm -f $T/generated-sources/r/com/belrolia/ramboosterpro/Manifest.java  # the app keeps its own Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$(realpath $T)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belrolia.ramboosterpro
P
