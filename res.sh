#!/usr/bin/env bash
# Called by the build: installs Capacitor from npm, puts the AARs' classes on the class path
# (target/classes) and links all resources with aapt2 into target/res.apk and R classes.
set -e
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/flat $t/generated-sources/r
mkdir -p $t/flat $t/classes
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 compile --dir $cap/res -o $t/flat/cap.zip
pkgs=com.getcapacitor.android
for f in $t/aar/*.aar; do
  a=${f%.aar}
  unzip -qo $f -d $a
  for j in $a/classes.jar $a/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $t/classes; done
  [ -d $a/res ] || continue
  aapt2 compile --dir $a/res -o $t/flat/$(basename $a).zip
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml)
done
aapt2 link --auto-add-overlay -I $t/android-all-14-robolectric-10818077.jar --manifest src/main/AndroidManifest.xml \
  -A $cap/assets -o $t/res.apk --java $t/generated-sources/r --extra-packages $pkgs $t/flat/*.zip
# The committed R of this package stays, with its ids.
rm $t/generated-sources/r/in/norvozo/vahan/R.java
