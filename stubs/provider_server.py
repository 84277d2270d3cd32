#!/usr/bin/env python3
"""Stand-in of the IPTV provider's server and of the update-info server, for runs of the start.

The real servers can't be had here. This one answers by path only, also to proxy-style requests
("GET http://host:port/path?query HTTP/1.1") and to HTTPS in a CONNECT tunnel (with the certificate
and key that TLS_CERT and TLS_KEY name), so a run reaches it by giving the JVM
-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, the same as https.proxy*, and a trust store holding
that certificate (start.sh does that):

  get.php?username=U&password=P...     the preset M3U playlist (demo account: demo / demo)
  xmltv.php?username=U&password=P...   its XMLTV EPG, with programmes around the current time
  streaming/timeshift.php?username=U&password=P&stream=N&start=YYYY-MM-DD:HH-MM&duration=MIN
                                       channel N's catch-up archive from that start (UTC), sent
                                       as a live stream is, with no length; channels with an
                                       archive say so in the playlist (catchup="xc")
  player_api.php?username=U&password=P&action=get_series          the account's series (JSON)
  player_api.php?...&action=get_series_info&series_id=N           a series' seasons and episodes
  covers/N.png                         cover N of a series or season, a plain square
  files/ppaLastVer.info                the update-info properties UpdateChecker reads
  logos/N.png                          channel N's logo, a plain square of its own colour

Wrong credentials get 403. It listens on 127.0.0.1 (the port given as the first argument, or a free
one) and prints the port it listens on as its first line.
"""

import calendar
import json
import os
import ssl
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

from data_server import png

USERNAME = "demo"
PASSWORD = "demo"

# tvg-id, name, group, programme titles (one an hour, repeating)
CHANNELS = [
    ("news.demo", "News One", "News", ["Morning News", "World Report", "Business Today", "Weather"]),
    ("sport.demo", "Sport Two", "Sport", ["Football Live", "Tennis Highlights", "Sports Desk"]),
    ("movies.demo", "Movie Three", "Movies", ["Evening Film", "Classic Cinema", "Short Films"]),
    ("kids.demo", "Kids Four", "Kids", ["Cartoons", "Science for Kids", "Story Time"]),
]

# the channels with a catch-up archive, and the days it keeps
ARCHIVE_DAYS = {"news.demo": 3}

COLOURS = [(200, 60, 60), (60, 160, 60), (60, 90, 200), (220, 170, 40)]

# series_id, name, genre, plot, cast, director, release date, rating, seasons (episode titles each)
SERIES = [
    (101, "Harbour Lights", "Drama", "A fishing town keeps its secrets.", "Ann Lee, Tom Berg", "Ida Holm",
     "2021-03-01", "7.4", [["Low Tide", "The Keeper", "Storm Warning"], ["New Boats", "The Last Light"]]),
    (102, "Mountain Rescue", "Documentary", "A rescue team at work in the Alps.", "", "Paul Weiss",
     "2019-11-15", "8.1", [["First Snow", "Avalanche", "The Long Night"]]),
]
COVER_COLOURS = [(150, 90, 40), (40, 120, 150), (120, 40, 150), (70, 150, 70), (180, 180, 60)]


def cover(host, number):
    return "http://%s/covers/%d.png" % (host, number)


def series_list(host):
    return [{"num": n, "name": name, "series_id": sid, "cover": cover(host, n), "genre": genre, "plot": plot,
             "cast": cast, "director": director, "releasedate": date, "rating": rating}
            for n, (sid, name, genre, plot, cast, director, date, rating, _) in enumerate(SERIES, 1)]


def series_info(host, series_id):
    found = [s for s in SERIES if str(s[0]) == series_id]
    if not found:
        return {"seasons": [], "episodes": {}}
    sid, name, _, _, _, _, date, _, seasons = found[0]
    info = {"seasons": [], "episodes": {}}
    for number, titles in enumerate(seasons, 1):
        info["seasons"].append({"season_number": number, "name": "Season %d" % number,
                                "cover": cover(host, len(SERIES) + number), "air_date": "%s" % date,
                                "overview": "Season %d of %s, %d episodes." % (number, name, len(titles))})
        info["episodes"][str(number)] = [{"id": "%d%02d%02d" % (sid, number, e), "title": title,
                                          "container_extension": "mp4", "season": number}
                                         for e, title in enumerate(titles, 1)]
    return info

UPDATE_INFO = """VersionCode=461
VersionDate=20240101000000
VersionName=1.0.1
VersionURL=https://{host}/files/update.apk
"""


def playlist(host):
    lines = ["#EXTM3U"]
    for number, (tvg_id, name, group, _) in enumerate(CHANNELS, 1):
        archive = ' catchup="xc" catchup-days="%d"' % ARCHIVE_DAYS[tvg_id] if tvg_id in ARCHIVE_DAYS else ""
        lines.append('#EXTINF:-1 tvg-id="%s" tvg-name="%s" tvg-logo="http://%s/logos/%d.png" group-title="%s"%s,%s'
                     % (tvg_id, name, host, number, group, archive, name))
        lines.append("http://%s/live/%s/%s/%d.ts" % (host, USERNAME, PASSWORD, number))
    return "\n".join(lines) + "\n"


def xmltv():
    def fmt(t):
        return time.strftime("%Y%m%d%H%M%S +0000", time.gmtime(t))

    hour = int(time.time()) // 3600 * 3600
    out = ['<?xml version="1.0" encoding="UTF-8"?>', "<tv>"]
    for tvg_id, name, _, _ in CHANNELS:
        out.append('<channel id="%s"><display-name>%s</display-name></channel>' % (tvg_id, name))
    for tvg_id, _, group, titles in CHANNELS:
        for h in range(-3, 12):
            start = hour + h * 3600
            title = titles[(start // 3600) % len(titles)]
            out.append('<programme start="%s" stop="%s" channel="%s"><title>%s</title>'
                       '<category>%s</category><desc>%s on %s.</desc></programme>'
                       % (fmt(start), fmt(start + 3600), tvg_id, title, group, title, tvg_id))
    out.append("</tv>")
    return "\n".join(out) + "\n"


def archive(query):
    """The archived part of a channel as text lines, or None where the channel keeps no archive
    of that time."""
    try:
        number = int(query["stream"][0])
        start = calendar.timegm(time.strptime(query["start"][0], "%Y-%m-%d:%H-%M"))
        minutes = int(query["duration"][0])
    except (KeyError, ValueError):
        return None
    if not 0 < number <= len(CHANNELS) or minutes <= 0:
        return None
    tvg_id, name = CHANNELS[number - 1][:2]
    now = time.time()
    if tvg_id not in ARCHIVE_DAYS or not now - ARCHIVE_DAYS[tvg_id] * 86400 <= start < now:
        return None
    return "".join("%s %s\n" % (name, time.strftime("%H:%M", time.gmtime(start + m * 60))) for m in range(minutes))


class Handler(BaseHTTPRequestHandler):
    def do_CONNECT(self):
        # HTTPS through the proxy's tunnel (the update server's), with the certificate start.sh makes
        self.send_response(200)
        self.end_headers()
        context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        context.load_cert_chain(os.environ["TLS_CERT"], os.environ["TLS_KEY"])
        self.connection = context.wrap_socket(self.connection, server_side=True)
        self.rfile = self.connection.makefile("rb")
        self.wfile = self.connection.makefile("wb")
        self.handle_one_request()
        self.close_connection = True

    def do_GET(self):
        url = urlsplit(self.path)
        path = url.path.rsplit("/", 2)
        query = parse_qs(url.query)
        host = url.netloc or self.headers.get("Host", "")
        body = None
        if path[-1] in ("get.php", "xmltv.php", "player_api.php"):
            if query.get("username") != [USERNAME] or query.get("password") != [PASSWORD]:
                self.send_error(403)
                return
            if path[-1] == "player_api.php":
                action = query.get("action", [""])[0]
                if action == "get_series":
                    body = json.dumps(series_list(host))
                elif action == "get_series_info":
                    body = json.dumps(series_info(host, query.get("series_id", [""])[0]))
                kind = "application/json"
            else:
                body = playlist(host) if path[-1] == "get.php" else xmltv()
                kind = "audio/x-mpegurl" if path[-1] == "get.php" else "application/xml"
        elif path[-2:] == ["streaming", "timeshift.php"]:
            if query.get("username") != [USERNAME] or query.get("password") != [PASSWORD]:
                self.send_error(403)
                return
            body = archive(query)
            if body is not None:
                # a stream: no length, it ends when the connection closes
                self.send_response(200)
                self.send_header("Content-Type", "video/mp2t")
                self.end_headers()
                self.wfile.write(body.encode("utf-8"))
                return
        elif path[-2:] == ["files", "ppaLastVer.info"]:
            body, kind = UPDATE_INFO.format(host=host), "text/plain"
        elif path[-2] == "logos" and path[-1][:-4].isdigit() and 0 < int(path[-1][:-4]) <= len(COLOURS):
            body, kind = png(COLOURS[int(path[-1][:-4]) - 1]), "image/png"
        elif path[-2] == "covers" and path[-1][:-4].isdigit() and 0 < int(path[-1][:-4]) <= len(COVER_COLOURS):
            body, kind = png(COVER_COLOURS[int(path[-1][:-4]) - 1]), "image/png"
        if body is None:
            self.send_error(404)
            return
        data = body if isinstance(body, bytes) else body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        # the path only: the host names a run maps here stay out of the log
        sys.stderr.write("%s %s\n" % (urlsplit(self.path).path, args[1] if len(args) > 1 else ""))


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()
