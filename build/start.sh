#!/usr/bin/env bash
# The start: builds what is needed, starts the stand-in backend and opens the app in its host,
# reading a person's actions from standard input (see README).
# Usage: build/start.sh [--seed FILE] [--gallery DIR] [--facebook ID,EMAIL,TOKEN]
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/stub-server/trust.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" com.callerix.android.Console "$@"
