#!/usr/bin/env bash
# Run by Maven before the tests (pom.xml). Makes the key and self-signed certificate of the portal
# server stand-in (stubs/java/stubs/PortalServer.java), a trust store holding that certificate,
# and a hosts file that points the portal's name at this machine. The tests' JVM takes all three
# through system properties; none is committed.
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -f portal-server.p12 portal-server.cer portal-trust.p12
keytool -genkeypair -noprompt -alias portal -keyalg RSA -keysize 2048 -validity 30 \
  -dname CN=www.workbench.example -ext SAN=dns:www.workbench.example \
  -keystore portal-server.p12 -storetype PKCS12 -storepass changeit
keytool -exportcert -alias portal -keystore portal-server.p12 -storepass changeit \
  -file portal-server.cer
keytool -importcert -noprompt -alias portal -file portal-server.cer \
  -keystore portal-trust.p12 -storetype PKCS12 -storepass changeit
echo "127.0.0.1 www.workbench.example" > hosts
