#!/bin/sh
# The start: the stand-in radio list and a stream for each radio (nginx-rtmp fed by ffmpeg), then
# PlayerActivity under Robolectric.
set -e
cd "$(dirname "$0")/.."
dir=$(mktemp -d)
cp stubs/radios.xml "$dir"
cat > "$dir/nginx.conf" <<CONF
load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;
daemon off;
master_process off;
pid $dir/nginx.pid;
events {}
rtmp { server { listen 127.0.0.1:1935; application live { live on; meta copy; } } }
http { access_log off; server { listen 127.0.0.1:18080; root $dir; } }
CONF
nginx -p "$dir" -c "$dir/nginx.conf" -e stderr &
pids=$!
trap 'kill $pids; rm -rf "$dir"' EXIT
sleep 1
for name in $(grep -o 'live/[a-z0-9]*' stubs/radios.xml | cut -d/ -f2); do
    ffmpeg -v fatal -re -f lavfi -i sine -c:a aac -b:a 64k -f flv rtmp://127.0.0.1/live/$name </dev/null &
    pids="$pids $!"
done
mvn -B -q test -Dtest='PlayerActivityTest$PlayerStart'
