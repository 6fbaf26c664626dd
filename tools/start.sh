#!/usr/bin/env bash
# The README's start command: bash tools/start.sh [config-file]
# Builds as needed and runs the start driver (src/test/kotlin/com/selbelia/mntdisplay/StartDriver.kt):
# the real App and DisplayActivity under Robolectric (the stand-in for the TV), started from the
# manifest's launcher intent. Given a config file, it first starts the MNT server stand-in
# (stubs/MntServerStub.java, stopped on exit) and then opens the file with the app.
# Extra Maven options can be passed in MVN_OPTS_EXTRA, e.g. MVN_OPTS_EXTRA=-o for an offline build.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
file=""
if [ $# -gt 0 ]; then
    [ -f "$1" ] || { echo "no such file: $1" >&2; exit 1; }
    file=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
fi
cd "$root"
if [ -n "$file" ]; then
    port=$(sed -n 's/^port=\([0-9]*\).*/\1/p' stubs/mnt-server.properties)
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "MNT server stand-in: already listening on 127.0.0.1:$port"
    else
        log=$(mktemp)
        java stubs/MntServerStub.java stubs/mnt-server.properties > "$log" 2>&1 &
        stub=$!
        trap '{ kill "$stub" && wait "$stub"; } 2>/dev/null || true; rm -f "$log"' EXIT
        for _ in $(seq 1 100); do
            (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
            kill -0 "$stub" 2>/dev/null || { cat "$log" >&2; exit 1; }
            sleep 0.2
        done
        echo "MNT server stand-in: started on 127.0.0.1:$port (pid $stub)"
    fi
fi
# Left out of the output: Robolectric's notice about SDKs newer than the one the driver uses (35)
# and the colour resets that Maven 3.8 prints even in quiet batch mode.
mvn -B -q ${MVN_OPTS_EXTRA:-} test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false \
    "-Dstart.file=$file" 2>&1 \
    | sed -u -e 's/\x1b\[0m//g' -e '/\[Robolectric\] WARN: Android SDK .* requires Java/d' | cat -s
