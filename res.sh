#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar into target/classes, makes R and the resource
# apk with Debian's aapt, and the TLS key of the stub store (stubs/).
set -e
cd target
mkdir -p classes gen
pkgs=com.fenrolia.appstore res=
for a in aar/*.aar; do
  d=${a%.aar}; rm -rf $d; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  if [ -d $d/res ]; then
    sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' $d/res/values*/*.xml 2>/dev/null || true
    res="$res -S $d/res" pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J gen -F res.apk
rm -f classes/META-INF/MANIFEST.MF
javac -nowarn -d classes $(find gen -name R.java)
[ -f store.p12 ] || keytool -genkeypair -keystore store.p12 -storepass stubstore -alias store -keyalg RSA \
  -dname CN=apps.example -ext san=dns:apps.example -validity 3650
