#!/usr/bin/env bash
# Starts the lookup services stand-in in the background, then the console server stand-in in run/
# with the freshly built plug-in jar in run/plugins/. The first argument is the services' API key.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${LOOKUP_PORT:-18080}
classpath="$PWD/stubs/target/bukkit-standin-1.0.jar:$PWD/stubs/target/lib/*"
mkdir -p run/plugins
cp target/antivpn-1.0.jar run/plugins/
java -cp "$classpath" standin.LookupServices "$port" "${1:-}" stubs/lookup.p12 changeit stubs/ranges.csv &
trap 'kill $!' EXIT
cd run
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" \
    -Djavax.net.ssl.trustStore=../stubs/lookup.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -cp "$classpath" standin.ConsoleServer
