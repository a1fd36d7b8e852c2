#!/usr/bin/env bash
# Starts the stand-ins the MIDlet talks to: the station (station.sh, Icecast on 127.0.0.1:8000)
# and StubServer on 127.0.0.1:8081 (vendor scripts, rebroadcaster, Live365), which the MIDlet
# reaches with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8081. Needs `mvn package` first.
# Usage: stubs/start.sh [stop]
cd "$(dirname "$0")/.."
STATION_DIR=${STATION_DIR:-/tmp/mwebplayer-station}
MAIL_DIR=${MAIL_DIR:-/tmp/mwebplayer-mail}
pkill -f "stubs.StubServer 8081" || true
if [ "$1" = stop ]; then stubs/station.sh stop; exit 0; fi
STATION_DIR=$STATION_DIR stubs/station.sh start || exit 1
nohup java -cp target/mWebPlayer-stubs.jar stubs.StubServer 8081 stubs/data "$STATION_DIR/radio.mp3" "$MAIL_DIR" \
    > "$STATION_DIR/log/stub-server.log" 2>&1 &
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/8081) 2>/dev/null && exit 0
    sleep 0.2
done
echo "stub server did not start: see $STATION_DIR/log/stub-server.log" >&2
exit 1
