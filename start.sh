#!/usr/bin/env bash
# Builds Bamboo, starts the stand-ins from stubs/ (key services on port 80, orders service and
# POS server on port 443; run as root) and then Bamboo itself on the serverport setting.
# The stand-ins keep their data in $STUBS_DATA (default ~/Bamboo-stubs).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
STUBS_DATA="${STUBS_DATA:-$HOME/Bamboo-stubs}"
mkdir -p "$HOME/Bamboo" && cp -rn data/. "$HOME/Bamboo/"
java stubs/KeyServices.java "$STUBS_DATA" &
java stubs/OrdersService.java "$STUBS_DATA" &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
until [ -f "$STUBS_DATA/stubs-truststore.p12" ]; do sleep 0.5; done
export CURL_CA_BUNDLE="$STUBS_DATA/stubs-cert.pem"
java -Duser.home="$HOME" -Duser.country=US -Djdk.net.hosts.file=stubs/hosts \
     -Djavax.net.ssl.trustStore="$STUBS_DATA/stubs-truststore.p12" -Djavax.net.ssl.trustStorePassword=changeit \
     -cp "target/classes:target/lib/*" Bamboo.Bamboo "$@"
