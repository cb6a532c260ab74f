#!/usr/bin/env bash
# Runs the given command with the stub server (stubs/server/StubServer.java) up on https://127.0.0.1:443,
# then stops it. Its certificate and data live in stubs/work/ (made anew for each run, not tracked).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
work=$here/work
rm -rf "$work/data"
mkdir -p "$work/data"
if [ ! -f "$work/truststore.jks" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.example \
    -ext SAN=dns:app.example,dns:models.example,dns:updates.example,dns:deepimage.example,dns:localhost,ip:127.0.0.1 \
    -keystore "$work/server.jks" -storepass deepimage -keypass deepimage -storetype JKS -noprompt 2>/dev/null
  keytool -exportcert -rfc -alias stub -keystore "$work/server.jks" -storepass deepimage -file "$work/stub.crt" 2>/dev/null
  keytool -importcert -alias stub -file "$work/stub.crt" -keystore "$work/truststore.jks" -storepass deepimage \
    -storetype JKS -noprompt 2>/dev/null
fi
java "$here/server/StubServer.java" "$work/server.jks" deepimage "$work/data" > "$work/server.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $pid 2>/dev/null || { cat "$work/server.log"; exit 1; }
  sleep 0.2
done
"$@"
