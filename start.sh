#!/bin/sh
# The start: builds the app and runs MainActivity under Robolectric (its host here) on a 1280x720
# landscape screen, reading commands from standard input, one a line (see README.md). The stand-in of
# the provider's server (stubs/provider_server.py) runs on a loopback port meanwhile, and the app's
# HTTP requests reach it as their proxy.
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
rm -f target/provider.port
# the stand-in's HTTPS certificate, for the update server's host, and a trust store holding it
if [ ! -f target/stand-in.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=vendor.example -addext subjectAltName=DNS:vendor.example \
        -keyout target/stand-in.key -out target/stand-in.crt 2>/dev/null
    keytool -importcert -noprompt -alias stand-in -file target/stand-in.crt -keystore target/stand-in.p12 -storetype PKCS12 -storepass stand-in >/dev/null
fi
TLS_CERT=target/stand-in.crt TLS_KEY=target/stand-in.key python3 stubs/provider_server.py >target/provider.port 2>target/provider.log &
server=$!
trap 'kill $server' EXIT
trap 'exit 1' INT TERM
while [ ! -s target/provider.port ]; do kill -0 $server 2>/dev/null || exit 1; sleep 0.1; done
status=0
java -Drobolectric.usePreinstrumentedJars=false \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(head -n 1 target/provider.port)" \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$(head -n 1 target/provider.port)" \
    -Djavax.net.ssl.trustStore=target/stand-in.p12 -Djavax.net.ssl.trustStorePassword=stand-in \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt):target/aar/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.valsano.perfectplayer.StartRunner || status=$?
exit $status
