#!/usr/bin/env python3
"""Stand-in for an InfluxDB 1.x server that keeps the points it receives in a file.

It speaks the part of the InfluxDB 1.x HTTP API a writer uses:
  /ping   -> 204 with an X-Influxdb-Version header
  /query  -> 200 {"results":[{"statement_id":0}]} for any statement (CREATE DATABASE,
             CREATE RETENTION POLICY, ...); q is read from the query string or a form body.
             Nothing is stored and no query returns data.
  /write  -> appends each line-protocol line of the body to the out file as
             "<db><TAB><line>", flushes, answers 204.
Basic auth (or the u/p query parameters) is checked only when started with --user/--password.

  python3 stubs/influxdb/influxd.py [--host 127.0.0.1] [--port 8086] [--out FILE]
                                    [--user NAME --password SECRET] [--quiet]
"""

import argparse
import base64
import gzip
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

VERSION = "1.8.10"
DEFAULT_OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "received.txt")


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "influxd-stand-in"

    # Set in main().
    out = None
    out_lock = threading.Lock()
    user = None
    password = None
    quiet = False

    def log_message(self, fmt, *args):
        if not self.quiet:
            sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() == "chunked":
            chunks = []
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    # Trailer lines up to the empty one.
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    break
                chunks.append(self.rfile.read(size))
                self.rfile.readline()
            body = b"".join(chunks)
        else:
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.headers.get("Content-Encoding", "").lower() == "gzip":
            body = gzip.decompress(body)
        return body

    def reply(self, status, payload=None):
        self.send_response(status)
        self.send_header("X-Influxdb-Version", VERSION)
        self.send_header("X-Influxdb-Build", "OSS")
        if payload is None:
            self.send_header("Content-Length", "0")
            self.end_headers()
        else:
            data = json.dumps(payload, separators=(",", ":")).encode("utf-8")
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            if self.command != "HEAD":
                self.wfile.write(data)

    def authorized(self, params):
        if self.user is None:
            return True
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            try:
                name, _, secret = base64.b64decode(auth[6:]).decode("utf-8").partition(":")
            except ValueError:
                return False
        else:
            name, secret = params.get("u", [None])[0], params.get("p", [None])[0]
        return name == self.user and secret == self.password

    def handle_request(self):
        url = urlsplit(self.path)
        params = parse_qs(url.query, keep_blank_values=True)
        body = self.read_body() if self.command == "POST" else b""
        path = url.path.rstrip("/")

        if path == "/ping":
            self.reply(204)
        elif path not in ("/query", "/write"):
            self.reply(404, {"error": "not found"})
        elif not self.authorized(params):
            self.reply(401, {"error": "authorization failed"})
        elif path == "/query":
            if "x-www-form-urlencoded" in self.headers.get("Content-Type", ""):
                for key, values in parse_qs(body.decode("utf-8"), keep_blank_values=True).items():
                    params.setdefault(key, []).extend(values)
            q = params.get("q", [None])[0]
            if q is None:
                self.reply(400, {"error": "missing required parameter \"q\""})
            else:
                if not self.quiet:
                    sys.stderr.write("query: %s\n" % q)
                self.reply(200, {"results": [{"statement_id": 0}]})
        elif self.command != "POST":
            self.reply(405, {"error": "method not allowed"})
        else:
            db = params.get("db", [""])[0]
            if not db:
                self.reply(400, {"error": "database is required"})
                return
            lines = [l.rstrip("\r") for l in body.decode("utf-8").split("\n")]
            with self.out_lock:
                for line in lines:
                    if line.strip():
                        self.out.write("%s\t%s\n" % (db, line))
                self.out.flush()
            self.reply(204)

    def do_GET(self):
        self.handle_request()

    def do_HEAD(self):
        self.handle_request()

    def do_POST(self):
        self.handle_request()


def main():
    parser = argparse.ArgumentParser(description="Stand-in for an InfluxDB 1.x server that keeps the points it receives in a file.")
    parser.add_argument("--host", default="127.0.0.1", help="address to listen on (default 127.0.0.1)")
    parser.add_argument("--port", type=int, default=8086, help="port to listen on (default 8086)")
    parser.add_argument("--out", default=DEFAULT_OUT, help="file the received lines are appended to (default %s)" % DEFAULT_OUT)
    parser.add_argument("--user", help="require this user name (basic auth or u/p parameters)")
    parser.add_argument("--password", help="require this password, with --user")
    parser.add_argument("--quiet", action="store_true", help="do not log requests to stderr")
    args = parser.parse_args()
    if (args.user is None) != (args.password is None):
        parser.error("--user and --password go together")

    Handler.out = open(args.out, "a", encoding="utf-8")
    Handler.user = args.user
    Handler.password = args.password
    Handler.quiet = args.quiet
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    server.daemon_threads = True
    sys.stderr.write("influxd stand-in on http://%s:%d, writing to %s\n" % (args.host, args.port, os.path.abspath(args.out)))
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()
        Handler.out.close()


if __name__ == "__main__":
    main()
