"""Stand-in for a storage controller, which can't be had here: volumes in memory per vfiler.
Prints its port (0: any free one), then per request the API, envelope attributes and headers.
Start: python3 stubs/controller.py PORT
"""
import re
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

volumes_by_vfiler = {}
iterations = []


def find(pattern, text):
    match = re.search(pattern, text)
    return match and match.group(1)


def infos(names):
    return ''.join('<volume-info><name>%s</name></volume-info>' % name for name in names)


def answer(api, request, volumes):
    name, tag = find('<name>(.*?)<', request), find('<tag>(.*?)<', request)
    if api == 'volume-create' and name in volumes:
        return 'failed" errno="17" reason="Volume %s already exists">' % name
    if api == 'volume-create':
        volumes.append(name)
        return 'passed">'
    if api in ('volume-get-iter', 'volume-iter'):
        start = int(tag or 0)
        end = min(len(volumes), start + int(find('<max-records>(.*?)<', request) or len(volumes)))
        wrapper = 'records' if api == 'volume-iter' else 'attributes-list'
        next_tag = '<next-tag>%d</next-tag>' % end if end < len(volumes) else ''
        return 'passed"><%s>%s</%s>%s' % (wrapper, infos(volumes[start:end]), wrapper, next_tag)
    if api == 'volume-list-info-iter-start':
        iterations.append(list(volumes))
        return 'passed"><tag>%d</tag><records>%d</records>' % (len(iterations), len(volumes))
    if api == 'volume-list-info-iter-next':
        remaining = iterations[int(tag) - 1]
        page = remaining[:int(find('<maximum>(.*?)<', request))]
        del remaining[:len(page)]
        return 'passed"><records>%d</records><volumes>%s</volumes>' % (len(page), infos(page))
    if api == 'volume-list-info-iter-end':
        iterations[int(tag) - 1].clear()
        return 'passed">'
    return 'failed" errno="13005" reason="Unable to find API: %s">' % api


class Controller(BaseHTTPRequestHandler):
    def do_POST(self):
        request = self.rfile.read(int(self.headers['Content-Length'])).decode()
        envelope = find('<netapp([^>]*)>', request)
        api = find('<netapp[^>]*>\\s*<([\\w-]+)', request)
        print(api + envelope, dict(self.headers), flush=True)
        volumes = volumes_by_vfiler.setdefault(find('vfiler="(.*?)"', envelope), [])
        self.send_response(200)
        self.end_headers()
        self.wfile.write(('<netapp version="1.0"><results status="%s</results></netapp>'
                          % answer(api, request, volumes)).encode())

    def log_message(self, *args):
        pass


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Controller)
print(server.server_port, flush=True)
server.serve_forever()
