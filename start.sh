#!/usr/bin/env bash
# The start: builds, then runs MainActivity in Robolectric with the stand-ins from stubs/, reading
# commands from standard input (see README). SERVER_DIR picks the stand-in update server's folder.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2 </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false -Dserver.dir="${SERVER_DIR:-stubs/server}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.weltezo.flasher.Start
