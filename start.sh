#!/usr/bin/env bash
# Starts the app under its host (Robolectric) and reads commands from standard input. See README.
# Extra JVM options (for example the back end's hosts file and trust store) come from $HOST_JAVA_OPTS.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/host.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false ${HOST_JAVA_OPTS:-} \
  -cp "target/classes:target/test-classes:target/aar/monitor/classes.jar:$(cat target/host.classpath)" \
  net.pelrevex.display4.host.DisplayHost
