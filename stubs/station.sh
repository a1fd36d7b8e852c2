#!/usr/bin/env bash
# Stand-in for an internet radio station: Icecast 2 on 127.0.0.1:$STATION_PORT (8000) with one
# mount, /radio.mp3, fed by ezstream from a short MP3 made with sox and lame, and radio.pls and
# radio.m3u beside it in its web root. The MP3 is also the vendor stand-in's test.mp3.
# Usage: stubs/station.sh start|stop   (needs icecast2 ezstream sox lame from Debian)
set -e
PORT=${STATION_PORT:-8000}
DIR=${STATION_DIR:-/tmp/mwebplayer-station}

stop() {
    pkill -f "ezstream -c $DIR/" || true
    pkill -f "icecast2 -b -c $DIR/" || true
}

if [ "$1" = stop ]; then stop; exit 0; fi
stop
mkdir -p "$DIR/web" "$DIR/log"
[ -s "$DIR/radio.mp3" ] || sox -q -n -r 44100 -c 2 -t wav - synth 4 sine 440 | lame --quiet -b 128 - "$DIR/radio.mp3"
printf '[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1:%s/radio.mp3\n' "$PORT" > "$DIR/web/radio.pls"
printf '#EXTM3U\nhttp://127.0.0.1:%s/radio.mp3\n' "$PORT" > "$DIR/web/radio.m3u"

OWNER=""
if [ "$(id -u)" = 0 ]; then
    # Icecast refuses to run as root: it drops to its own user.
    OWNER="<changeowner><user>icecast2</user><group>icecast</group></changeowner>"
    chown -R icecast2 "$DIR/log"
fi
cat > "$DIR/icecast.xml" <<EOF
<icecast>
  <limits><sources>2</sources><source-timeout>30</source-timeout></limits>
  <authentication>
    <source-password>station</source-password>
    <admin-user>admin</admin-user><admin-password>station</admin-password>
  </authentication>
  <hostname>127.0.0.1</hostname>
  <listen-socket><port>$PORT</port><bind-address>127.0.0.1</bind-address></listen-socket>
  <paths>
    <basedir>$DIR</basedir><logdir>$DIR/log</logdir><webroot>$DIR/web</webroot>
    <adminroot>/usr/share/icecast2/admin</adminroot>
  </paths>
  <logging><errorlog>error.log</errorlog><loglevel>2</loglevel></logging>
  <security><chroot>0</chroot>$OWNER</security>
</icecast>
EOF
cat > "$DIR/ezstream.xml" <<EOF
<ezstream>
  <servers><server><hostname>127.0.0.1</hostname><port>$PORT</port><password>station</password></server></servers>
  <streams>
    <stream>
      <mountpoint>/radio.mp3</mountpoint><format>MP3</format>
      <stream_name>mWebPlayer test station</stream_name>
      <stream_url>http://127.0.0.1:$PORT/</stream_url>
      <stream_bitrate>128</stream_bitrate>
    </stream>
  </streams>
  <intakes><intake><type>file</type><filename>$DIR/radio.mp3</filename></intake></intakes>
  <metadata><no_updates>Yes</no_updates></metadata>
</ezstream>
EOF
chmod 600 "$DIR/ezstream.xml"

icecast2 -b -c "$DIR/icecast.xml" > /dev/null
for i in $(seq 50); do
    (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break
    sleep 0.2
done
nohup ezstream -c "$DIR/ezstream.xml" > "$DIR/log/ezstream.log" 2>&1 &
for i in $(seq 50); do
    [ "$(curl -s -m 1 -o /dev/null -w '%{http_code}' "http://127.0.0.1:$PORT/radio.mp3")" = 200 ] && exit 0
    sleep 0.2
done
echo "station did not start: see $DIR/log" >&2
exit 1
