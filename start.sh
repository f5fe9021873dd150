#!/usr/bin/env bash
# Starts the app under its host (Robolectric) and reads commands from standard input. See README.
# The back end's host names resolve to 127.0.0.1 (stubs/backend/hosts) and its stand-in's certificate is
# trusted (stubs/backend/trust.p12); start the stand-ins with ./backend.sh DIR. Extra JVM options come
# from $HOST_JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -Djdk.net.hosts.file=stubs/backend/hosts -Djavax.net.ssl.trustStore=stubs/backend/trust.p12 ${HOST_JAVA_OPTS:-} \
  -cp "target/classes:target/test-classes:target/aar/monitor/classes.jar:$(cat target/host.classpath)" \
  net.pelrevex.display4.host.DisplayHost
