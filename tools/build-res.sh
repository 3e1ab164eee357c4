#!/bin/bash
# Build step (maven-antrun, generate-sources): unpacks the AARs, makes R and target/resources.ap_
# with Debian's aapt, and makes the key pair of the replacement server in stubs/servidor.
set -e
T=$1; FW=$2; ROOT=$PWD
cd "$T/aar"
res=(); pkgs=()
for a in *.aar; do
  n=${a%.aar}
  rm -rf "$n"; mkdir "$n"
  unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$n" || [ $? = 11 ]
  [ -d "$n/res" ] || continue
  grep -rqs '<id name' "$n/res" && continue
  [ "$n" = core ] && sed -i '/android:lStar/d' core/res/values/values.xml
  res+=(-S "$T/aar/$n/res")
  [ "$n" = cardview ] || pkgs+=("$(grep -o 'package="[^"]*"' "$n/AndroidManifest.xml" | cut -d'"' -f2)")
done
cd "$ROOT"
mkdir -p "$T/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S ${RES:-src/main/res} "${res[@]}" \
  -A src/main/assets -I "$FW" --auto-add-overlay --extra-packages "$extra" -F "$T/resources.ap_"
if [ ! -f "$T/servidor.p12" ]; then
  san=$(sed 's/^127.0.0.1 //; s/ /,dns:/g; s/^/dns:/' stubs/hosts)
  keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname CN=servidor.example \
    -ext "SAN=$san" -storetype PKCS12 -keystore "$T/servidor.p12" -storepass servidor -keypass servidor >/dev/null
fi
