#!/usr/bin/env bash
# Starts the WebRTC signaling stand-in (stubs/com/teldalor/webrtc/signaling): signaling-server.sh [port] [host]
set -euo pipefail
cd "$(dirname "$0")/.."
MAVEN_OPTS="${MAVEN_OPTS:--Xmx3g}" mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/signaling-classpath.txt
exec java -cp "target/classes:$(cat target/signaling-classpath.txt)" com.teldalor.webrtc.signaling.SignalingServerKt "$@"
