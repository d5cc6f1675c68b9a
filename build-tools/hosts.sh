#!/usr/bin/env bash
# Maven generate-test-resources step: the JVM that runs the app (tests and the start) resolves the
# host names of the app's own URLs to this machine, and trusts one self-signed certificate for them,
# which the back end stand-in (stubs/backend) serves on 127.0.0.1:443 and :80.
# usage: hosts.sh <project.basedir> <project.build.directory>
set -euo pipefail
base=$1 out=$2/stub-net
names=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "$base/src/main" | sed -E 's#https?://##' | sort -u)
mkdir -p "$out"
{ echo "127.0.0.1 localhost"; for n in $names; do echo "127.0.0.1 $n"; done; } > "$out/hosts"
san=$(printf 'dns:%s,' $names localhost)
rm -f "$out"/*.p12 "$out/stub.crt"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
  -ext "SAN=${san%,}" -storetype PKCS12 -keystore "$out/server.p12" -storepass changeit
keytool -exportcert -rfc -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/stub.crt"
keytool -importcert -noprompt -alias stub -file "$out/stub.crt" -storetype PKCS12 \
  -keystore "$out/truststore.p12" -storepass changeit
echo "hosts.sh: $(echo $names | wc -w) host names -> 127.0.0.1"
