#!/bin/bash
# Starts mosquitto on 127.0.0.1 (mqtt 1883, ws 8083, mqtts 8883, wss 8084) with a certificate made
# now, and writes target/broker/truststore.jks, which the test JVM trusts (see pom.xml).
set -e
cd "$(dirname "$0")/.."
dir=target/broker
mkdir -p "$dir"
if [ ! -f "$dir/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/CN=localhost" \
    -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
    -keyout "$dir/server.key" -out "$dir/server.crt" 2>/dev/null
  chmod 644 "$dir/server.key"
  keytool -importcert -noprompt -alias broker -file "$dir/server.crt" \
    -keystore "$dir/truststore.jks" -storepass changeit >/dev/null
fi
pkill -x mosquitto 2>/dev/null && sleep 1 || true
mosquitto -c broker/mosquitto.conf -d
sleep 1
pgrep -x mosquitto >/dev/null
