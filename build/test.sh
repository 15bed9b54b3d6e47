#!/usr/bin/env bash
# Builds the app and runs its tests (the stand-in backend is started by the tests themselves).
set -euo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh
mvn -B -ntp test "$@"
