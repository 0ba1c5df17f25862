#!/usr/bin/env python3
"""Stand-in for the client portal, which can't be reached here. portal.py PORT DIR serves DIR's files
with an ETag (304 when If-None-Match matches), and X/getclientparams.php?siteid=S from DIR/X/params/S."""
import hashlib, http.server, os, sys, urllib.parse

class Portal(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        site = urllib.parse.parse_qs(url.query).get("siteid", [""])[0]
        file = sys.argv[2] + url.path.replace("getclientparams.php", "params/" + site)
        if not os.path.isfile(file):
            return self.send_error(404)
        body = open(file, "rb").read()
        etag = '"%s"' % hashlib.md5(body).hexdigest()
        fresh = self.headers["If-None-Match"] != etag
        self.send_response(200 if fresh else 304)
        self.send_header("ETag", etag)
        self.end_headers()
        if fresh:
            self.wfile.write(body)

http.server.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Portal).serve_forever()
