#!/bin/bash
# Unpacks the AAR libraries' classes into the build's classes, links the app's resources with
# theirs into one resource apk (Debian's aapt) and writes R.java for the app and each library package.
set -e
T=$(realpath -m "${1:-target}")
R=$T/generated-sources/r
mkdir -p $R $T/classes $T/test-classes/com/android/tools
S=""; P=""
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf $d; mkdir -p $d; (cd $d && unzip -qo $aar)
  (cd $T/classes && unzip -qo $d/classes.jar)
  if [ -d $d/res ]; then
    S="$S -S $d/res"
    P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
  fi
done
for aar in $T/test-aar/*.aar; do unzip -p $aar classes.jar > $T/tmp.jar; (cd $T/test-classes && unzip -qo $T/tmp.jar); done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T -F $T/resources.ap_
for p in com.zaldetra.laowang $P; do
  mkdir -p $R/${p//.//}; sed "s/^package .*;/package $p;/" $T/R.java > $R/${p//.//}/R.java
done
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.zaldetra.laowang
P
# The stand-in server's TLS key for api.fir.im and the login hosts (stubs/server) and a trust store holding just its certificate.
if [ ! -f $T/stand-in-trust.p12 ]; then
  rm -f $T/stand-in-tls.p12 $T/stand-in-tls.crt
  keytool -genkeypair -noprompt -alias api.fir.im -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.fir.im \
    -ext SAN=dns:api.fir.im,dns:m.baozoumanhua.com,dns:api.ibaozou.com -storetype PKCS12 -keystore $T/stand-in-tls.p12 -storepass stand-in -keypass stand-in
  keytool -exportcert -rfc -noprompt -alias api.fir.im -keystore $T/stand-in-tls.p12 -storepass stand-in -file $T/stand-in-tls.crt
  keytool -importcert -noprompt -alias api.fir.im -file $T/stand-in-tls.crt -storetype PKCS12 \
    -keystore $T/stand-in-trust.p12 -storepass stand-in
fi
