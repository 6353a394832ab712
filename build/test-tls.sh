#!/usr/bin/env bash
# Test-only TLS material: a self-signed server key pair (server.p12) for MockWebServer and a
# trust store holding its certificate (truststore.p12) that surefire's JVM trusts via
# -Djavax.net.ssl.trustStore. Regenerated when missing.
set -euo pipefail
OUT=$1; HOSTS=${2:-localhost}
mkdir -p "$OUT"
[ -f "$OUT/truststore.p12" ] && [ -f "$OUT/server.p12" ] && exit 0
rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt"
SAN="ip:127.0.0.1"; for h in ${HOSTS//:/ }; do SAN="$SAN,dns:$h"; done
keytool -genkeypair -alias server -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname "CN=${HOSTS%%:*}" -ext "SAN=$SAN" \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
keytool -exportcert -alias server -keystore "$OUT/server.p12" -storepass changeit -rfc -file "$OUT/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias server -file "$OUT/server.crt" \
  -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "test-tls: $OUT ($SAN)"
