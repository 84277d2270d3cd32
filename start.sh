#!/bin/sh
# The start: builds the app and runs MainActivity under Robolectric (its host here) on a 1280x720
# landscape screen, reading commands from standard input, one a line (see README.md).
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/cp.txt):target/aar/monitor/classes.jar" \
    org.junit.runner.JUnitCore com.valsano.perfectplayer.StartRunner
