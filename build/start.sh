#!/usr/bin/env bash
# The start: builds, then runs the host (stubs/host/Host.java), which boots Robolectric, launches
# MainActivity and reads the page's plugin calls and the device's events from standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
# Maven reads standard input too, so it gets none.
mvn -q -B -DskipTests test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" host.Host
