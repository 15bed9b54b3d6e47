#!/bin/bash
# Part of the stand-in for the app's backend (which cannot be had here): builds and runs it in the foreground.
# Usage: stubs/server/start.sh [SEEDFILE]   (ports: STUB_HTTP_PORT, default 80; STUB_HTTPS_PORT, default 443;
# address: STUB_BIND, default 127.0.0.1; its files: STUB_OUT, default target/stub-server)
set -euo pipefail
cd "$(dirname "$0")/../.."
SEED="${1:-stubs/server/seed/seed.json}"
OUT="${STUB_OUT:-target/stub-server}"
CLASSES=$OUT/classes
mkdir -p "$CLASSES"

if [ ! -f "$CLASSES/.built" ] || [ -n "$(find stubs/server/java -name '*.java' -newer "$CLASSES/.built")" ]; then
    rm -rf "$CLASSES" && mkdir -p "$CLASSES"
    javac --release 17 -encoding UTF-8 -d "$CLASSES" stubs/server/java/stubserver/*.java
    touch "$CLASSES/.built"
fi

if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/trust.p12" ]; then
    rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.crt"
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=songshare.example" \
        -ext "SAN=dns:songshare.example,dns:media.example,dns:cdn.example,ip:127.0.0.1" \
        -storetype PKCS12 -keystore "$OUT/server.p12" -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias stub -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.crt" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stub -file "$OUT/server.crt" \
        -storetype PKCS12 -keystore "$OUT/trust.p12" -storepass changeit >/dev/null 2>&1
fi

exec java -Djava.awt.headless=true -cp "$CLASSES" stubserver.Main "$SEED" "$OUT/server.p12" "$OUT/media"
