#!/usr/bin/env python3
"""Stand-in for the operator's servers that the app talks to (see README): the CDN tag service,
the uadcm sign-in service (a plain stand-in that checks the users of the data file), the menu,
channel, search, EPG and VOD feeds, the device-management api and the DRM licence server (which
always refuses). Every answer is computed from stubs/backend-data.json, the request and the clock.

  python3 stubs/backend.py setup DIR   writes DIR/hosts (the app's host names -> 127.0.0.1), a
                                       self-signed certificate for them and DIR/truststore.jks
  python3 stubs/backend.py serve DIR   serves https on 127.0.0.1:443 with that certificate
"""
import base64
import datetime
import json
import os
import re
import ssl
import struct
import subprocess
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'backend-data.json'),
                      encoding='utf-8'))
CDN = DATA['cdn']
HOSTS = [CDN + '.' + domain for domain in
         ('tvcdn.example', 'tvprovider.example', 'operator.example', 'tvoperator.example', 'provider.example')]
HOSTS += ['webtvstream.tvprovider.example', 'prod.drm.webtvstream.operator.example',
          'prod.drm.webtvstream.tvoperator.example']
sessions = {user['username']: user['device'] for user in DATA['users'] if 'device' in user}


def setup(folder):
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'hosts'), 'w') as hosts:
        hosts.writelines('127.0.0.1 %s\n' % host for host in HOSTS)
    cert, key, store = (os.path.join(folder, name) for name in ('cert.pem', 'key.pem', 'truststore.jks'))
    if os.path.exists(store):
        return
    subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30',
                    '-subj', '/CN=' + HOSTS[0], '-addext', 'subjectAltName=' + ','.join('DNS:' + h for h in HOSTS),
                    '-keyout', key, '-out', cert], check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'backend', '-file', cert,
                    '-keystore', store, '-storepass', 'changeit'], check=True, capture_output=True)


def package(code):
    """The channel package of an is_auth code, as the app's URL suffixes name it."""
    return '300' if code in (300, 301) else '400' if code in (400, 401) else ''


def schedule(channel, day):
    """The channel's programmes, repeated from midnight of day to the end of the next day."""
    start, entries, i = day, [], 0
    while start < day + datetime.timedelta(days=2):
        programme = channel['programmes'][i % len(channel['programmes'])]
        end = start + datetime.timedelta(minutes=programme['minutes'])
        entries.append((start, end, programme))
        start, i = end, i + 1
    return entries


def yesterday(now):
    return now.replace(hour=0, minute=0, second=0, microsecond=0) - datetime.timedelta(days=1)


def on_air(channel, now):
    return next(e for e in schedule(channel, yesterday(now)) if e[0] <= now < e[1])


def channel_row(channel, now):
    start, end, programme = on_air(channel, now)
    row = {key: channel[key] for key in ('id', 'ch', 'title', 'cat', 'cluster', 'timeshift', 'hd', '169', 'server', 'cid')}
    row.update(epgstart=start.strftime('%H:%M'), epgtitle=programme['title'],
               epgduration=str(programme['minutes']), epgremain=str(int((end - now).total_seconds() // 60)))
    return row


def epg(channel, now):
    feed = []
    for i, (start, end, programme) in enumerate(schedule(channel, yesterday(now))):
        live = start <= now < end
        feed.append({'id': i, 'now': 1 if live else 0, 'date': start.strftime('%d%m'), 'start': start.strftime('%H:%M'),
                     'title': programme['title'], 'desc': programme['desc'], 'epgduration': str(programme['minutes']),
                     'epgremain': str(int((end - now).total_seconds() // 60)) if live else '0',
                     'ts': '%s_%s' % (channel['ch'], start.strftime('%Y%m%d%H%M')),
                     'cid': '%s%s' % (channel['cid'], start.strftime('%H%M'))})
    return feed


def sign_in(query):
    """uadcm: the user's code, 0 for an unknown user or a wrong password, 2 while another device
    holds the session, unless f=1 takes it over."""
    def decoded(name):
        try:
            return base64.b64decode(query.get(name, [''])[0]).decode('utf-8')
        except ValueError:
            return ''
    username, password, device = decoded('u'), decoded('p'), query.get('n', [''])[0]
    user = next((u for u in DATA['users'] if u['username'] == username and u['password'] == password), None)
    if user is None:
        return 0
    if user['auth'] > 99 and sessions.get(username, device) != device and query.get('f') != ['1']:
        return 2
    sessions[username] = device
    return user['auth']


def picture(name):
    """A 64x36 PNG of one colour taken from the picture's name, for logos, thumbnails and posters."""
    rgb = bytes(64 + b % 160 for b in zlib.crc32(name.encode()).to_bytes(4, 'big')[:3])
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = b''.join(b'\0' + rgb * 64 for _ in range(36))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 64, 36, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        self.rfile.read(int(self.headers.get('Content-Length', 0)))
        self.answer(403, {'error': 'licence refused'})

    def do_GET(self):
        url = urlparse(self.path)
        query, path, now = parse_qs(url.query), url.path, datetime.datetime.now()
        channels = DATA['channels']
        if re.fullmatch(r'/client/.+\.(png|jpg)', path):
            data = picture(path)
            self.send_response(200)
            self.send_header('Content-Type', 'image/png')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            return self.wfile.write(data)
        if path == '/cdn/':
            return self.answer(200, {'cdn': CDN})
        if path == '/uadcm/':
            return self.answer(200, {'auth': sign_in(query), 'cdn': CDN})
        match = re.fullmatch(r'/client/menu_ch(?:_(300|400))?', path)
        if match:
            return self.answer(200, {'feed': [{'name': c['name'], 'uid': c['uid']} for c in DATA['categories']
                                              if (match.group(1) or '') in c['packages']]})
        match = re.fullmatch(r'/client/channels(?:_cat_([^_]+))?(?:_(300|400))?', path)
        if match:
            return self.answer(200, {'feed': [channel_row(c, now) for c in channels
                                              if (match.group(1) is None or c['cat'] == match.group(1))
                                              and (match.group(2) or '') in c['packages']]})
        if path == '/client/search.php':
            text = query.get('q', [''])[0].lower()
            rows = [channel_row(c, now) for c in channels if query.get('a', [''])[0] in c['packages']]
            return self.answer(200, {'feed': [r for r in rows if text in r['title'].lower() or text in r['epgtitle'].lower()]})
        match = re.fullmatch(r'/client/epg/(.+)', path)
        if match:
            return self.answer(200, {'feed': [e for c in channels if c['ch'] == match.group(1) for e in epg(c, now)]})
        match = re.fullmatch(r'/client/svod/vod_cat_(.+)', path)
        if match:
            uid = match.group(1)
            subs = [c for c in DATA['vod_categories'] if c['parent'] == uid]
            if subs:
                return self.answer(200, {'feed': [{'id': int(c['uid']), 'cat_name': c['name'], 'cat_uid': c['uid'],
                                                   'cat_lpict': c['uid'] + '_l.jpg', 'cat_pict': c['uid'] + '.jpg',
                                                   'cat_desc': c['desc'],
                                                   'cat_hassub': int(any(s['parent'] == c['uid'] for s in DATA['vod_categories']))}
                                                  for c in subs]})
            return self.answer(200, {'feed': [{'id': r['id'], 'cid': r['cid'], 'vod_name': r['name'],
                                               'vod_duration': str(r['duration']), 'vod_airdate': r['airdate'],
                                               'vod_desc': r['desc'], 'vod_filename': r['file'],
                                               'vod_chtag': r['chtag'], 'vod_int': r['int']}
                                              for r in DATA['recordings'] if r['cat'] == uid]})
        match = re.fullmatch(r'/dcm/api/last_allowance/(.*)', path)
        if match:
            try:
                username = base64.b64decode(unquote(match.group(1))).decode('utf-8')
            except ValueError:
                username = ''
            return self.answer(200, {'': [{'device_allowance': DATA['allowances'].get(username, 0)}]})
        self.answer(404, {'error': 'not found'})

    def log_message(self, fmt, *args):
        sys.stderr.write('backend: %s\n' % (fmt % args))


def serve(folder):
    server = ThreadingHTTPServer(('127.0.0.1', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(folder, 'cert.pem'), os.path.join(folder, 'key.pem'))
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()


if __name__ == '__main__':
    {'setup': setup, 'serve': serve}[sys.argv[1]](sys.argv[2])
