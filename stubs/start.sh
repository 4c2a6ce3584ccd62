#!/usr/bin/env bash
# Starts the program with all stand-ins on this machine (off Windows): builds the classes and the
# D2XX stand-in, starts the master stand-in on a pseudo serial port (socat, needs write access to
# /dev), the update server and the IODD finder stand-ins (stubs/web) on loopback, then the program.
# Environment: COMPORT (default 7: /dev/ttyUSB7 = COM7), BUILD_DIR (default target), JAVA_OPTS
# (e.g. -Dapp.home=/tmp/iolink to keep settings and error log elsewhere than ~/.iolink-tool),
# IQ_MASTER (IQLINK: the master stand-in is an IQ link, taken over by it through socat).
set -euo pipefail
cd "$(dirname "$0")/.."

port="${COMPORT:-7}"
build="$(realpath -m "${BUILD_DIR:-target}")"

mvn -q -B -DbuildDir="$build" -DskipTests process-classes dependency:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$build/classpath.txt"

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT

socat pty,raw,echo=0,link="/dev/ttyUSB$port" EXEC:"java -cp $build/classes de.dordarix.stub.master.MasterSimulator" &
pids+=($!)
java -cp "$build/classes" de.dordarix.stub.web.UpdateServer 8090 9.9.9 &
pids+=($!)
java -cp "$build/classes" de.dordarix.stub.web.IoddFinderServer 8091 stubs/data &
pids+=($!)

FTD2XX_COMPORTS="$port" java ${JAVA_OPTS:-} -Djna.library.path="$build" \
    -Durl.update=http://127.0.0.1:8090/latest-version.txt \
    -Durl.iodd.finder='http://127.0.0.1:8091/api/iodd?vendorId=%d&deviceId=%d' \
    -cp "$build/classes:$(cat "$build/classpath.txt")" de.dordarix.gui.IoLinkTool "$@"
