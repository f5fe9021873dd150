#!/usr/bin/env bash
# Starts the back end's stand-ins (stubs/backend): HTTPS on 127.0.0.1:443 and NTP on 127.0.0.1:123,
# serving the folder DIR and keeping what they receive in DIR/received. See README.
set -euo pipefail
if [ $# -ne 1 ] || [ ! -d "$1" ]; then echo "usage: $0 DIR (the folder of files to serve)" >&2; exit 2; fi
dir="$(realpath "$1")"
cd "$(dirname "$0")"
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/backend.classpath -DincludeArtifactIds=android-all </dev/null >&2
javac -d target/backend -cp "$(cat target/backend.classpath)" stubs/backend/*.java
exec java -cp "target/backend:$(cat target/backend.classpath)" backend.BackendServer "$dir"
