#!/usr/bin/env python3
"""Stand-in for the app's server (its pages and its ad service), which can't be had here.

Listens on 127.0.0.1 at the port of R.string.server_root and answers adam.php from the files beside it:
page.html for the app's pages, ads.txt (one bottom ad a line, served in turn) for m=appsbuilderad,
popup.html for m=appsbuilderadpop, files/NAME for m=file&name=NAME; it prints the ad clicks it gets."""
import os
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = 18080
served_ads = 0


def read(*name):
	with open(os.path.join(HERE, *name), 'rb') as f:
		return f.read()


class AdamPhp(BaseHTTPRequestHandler):
	def do_GET(self):
		global served_ads
		url = urlsplit(self.path)
		query = {k: v[0] for k, v in parse_qs(url.query).items()}
		m = query.get('m', '')
		kind = 'text/html; charset=utf-8'
		if url.path != '/adam.php':
			self.send_error(404)
			return
		if m == 'appsbuilderad':
			ads = [line for line in read('ads.txt').splitlines() if line.strip()]
			body = ads[served_ads % len(ads)]
			served_ads += 1
		elif m == 'appsbuilderadpop':
			body = read('popup.html')
		elif m == 'appsbuilderadclick':
			print('ad click: adid=%s e=%s' % (query.get('adid'), query.get('e')), flush=True)
			body = b''
		elif m == 'file':
			name = os.path.basename(query.get('name', ''))
			body = read('files', name)
			kind = 'image/png' if name.endswith('.png') else 'application/octet-stream'
		else:
			body = read('page.html')
		self.send_response(200)
		self.send_header('Content-Type', kind)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	do_POST = do_GET


if __name__ == '__main__':
	HTTPServer(('127.0.0.1', PORT), AdamPhp).serve_forever()
