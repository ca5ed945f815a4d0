#!/bin/sh
# Writes <outdir>/standin.p12 (self-signed key + certificate for MapServicesStandInServer, also the
# client's trust store; password "standin") and <outdir>/hosts (for -Djdk.net.hosts.file), pointing
# the fixed hostnames that the app calls at 127.0.0.1.
set -e
out=${1:?usage: make-certs.sh <outdir>}
pass=standin
names="photon.komoot.io nominatim.openstreetmap.org router.project-osrm.org api.open-meteo.com overpass-api.de updates.example"
mkdir -p "$out"
rm -f "$out/standin.p12"
san=""
for n in $names localhost; do san="${san}dns:$n,"; done
keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=map services stand-in" -ext "SAN=${san}ip:127.0.0.1" \
  -storetype PKCS12 -keystore "$out/standin.p12" -storepass "$pass" -keypass "$pass"
{
  echo "127.0.0.1 localhost"
  for n in $names; do echo "127.0.0.1 $n"; done
} > "$out/hosts"
echo "$out/standin.p12 (password $pass), $out/hosts"
