#!/bin/sh
# Generates R (the app package fr.drasatra.canvrs, its module packages and every library with
# resources but androidx.cardview, whose R is in src) and resources.ap_ with Debian's aapt.
# $1 = app/target
T=$1; L=$T/../../android-libs/target/aar
S=""; P="fr.drasatra.djanah:fr.drasatra.engine:org.fenvavia.ngn:fr.drasatra.pushnotification"
for d in $L/*; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$p" = androidx.cardview ] || P="$P:$p"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $P -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<X
android_resource_apk=$T/resources.ap_
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_custom_package=fr.drasatra.canvrs
X
