#!/usr/bin/env python3
"""Stand-in for the IPTV data server (setting pref_key_iptv_data_server, client: UpdatePolicy).

Serves on 127.0.0.1 a small generated playlist and its programme guide:
  GET /playlist.m3u   M3U of a few channels; stream and logo URLs relative to the server
  GET /epg.xml        XMLTV with hourly programmes from 12 hours ago to 12 hours ahead
  GET /logos/N.png    each channel's logo: a plain square of the channel's own colour
Streams (stream/N.ts) are not served. Run: python3 stubs/data_server.py [PORT] (default 8089),
then set the data server to http://127.0.0.1:PORT in the player's settings.
"""
import struct
import sys
import time
import zlib
from http.server import BaseHTTPRequestHandler, HTTPServer

CHANNELS = [  # id, name, group, colour
    ("news1", "News One", "News", (200, 40, 40)),
    ("sport1", "Sport One", "Sport", (40, 160, 40)),
    ("movies1", "Movies One", "Movies", (40, 80, 200)),
]


def playlist():
    lines = ["#EXTM3U"]
    for n, (cid, name, group, _) in enumerate(CHANNELS, 1):
        lines.append('#EXTINF:-1 tvg-id="%s" tvg-logo="logos/%d.png" group-title="%s",%s' % (cid, n, group, name))
        lines.append("stream/%d.ts" % n)
    return ("\n".join(lines) + "\n").encode()


def epg():
    stamp = lambda t: time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))
    hour = int(time.time()) // 3600 * 3600
    out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    for cid, name, _, _ in CHANNELS:
        out.append('<channel id="%s"><display-name>%s</display-name></channel>' % (cid, name))
    for cid, name, _, _ in CHANNELS:
        for h in range(-12, 12):
            start = hour + h * 3600
            out.append('<programme start="%s" stop="%s" channel="%s"><title>%s at %s</title></programme>'
                       % (stamp(start), stamp(start + 3600), cid, name, time.strftime("%H:00", time.gmtime(start))))
    out.append("</tv>")
    return ("\n".join(out) + "\n").encode()


def png(rgb, size=64):
    chunk = lambda kind, data: struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = b"".join(b"\0" + bytes(rgb) * size for _ in range(size))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        body, kind = None, None
        if self.path == "/playlist.m3u":
            body, kind = playlist(), "audio/x-mpegurl"
        elif self.path == "/epg.xml":
            body, kind = epg(), "application/xml"
        elif self.path.startswith("/logos/") and self.path.endswith(".png"):
            n = self.path[7:-4]
            if n.isdigit() and 1 <= int(n) <= len(CHANNELS):
                body, kind = png(CHANNELS[int(n) - 1][3]), "image/png"
        if body is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print("IPTV data server stand-in on http://127.0.0.1:%d" % port)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
