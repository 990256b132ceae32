#!/usr/bin/env python3
# Builds the city data binaries from data/*.sql and stubs/server/packages/*.properties: src/main/assets/2.zip,
# metrolist_<ts> and the four voice mp3s; stubs/server/packages/2.zip and 27.zip.
# Needs: apt-get install -y imagemagick fonts-droid-fallback fonts-dejavu-core sox libsox-fmt-mp3
import math, os, shutil, sqlite3, subprocess, tempfile, time, zipfile
from xml.sax.saxutils import escape

D = os.path.dirname(os.path.abspath(__file__))
ASSETS, PKG = D + '/../src/main/assets/', D + '/../stubs/server/packages/'
FONT = '/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf'
LATIN = '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
URL = 'https://service.vendor.example/packages/%d/%d.zip'  # the stub server's package URLs: <id>/<lastupdate>.zip
BJ_BUNDLED = 1562630400
EXIT_MAPS = {2: 3, 27: 5}  # city -> station with an exits/<id>.jpg
LEVELS = 3  # tile levels 0..2, 256 px tiles (the set used when the screen's short side is at most 512 px)


def dist(lat1, lon1, lat2, lon2):
	p1, p2 = math.radians(lat1), math.radians(lat2)
	a = math.sin((p2 - p1) / 2) ** 2 + math.cos(p1) * math.cos(p2) * math.sin(math.radians(lon2 - lon1) / 2) ** 2
	return 12742000 * math.asin(math.sqrt(a))


def convert(*args):
	subprocess.run(['convert'] + [str(a) for a in args], check=True)


def props(city):
	p = {}
	for line in open(PKG + '%d.properties' % city, encoding='utf-8'):
		if line.strip() and not line.startswith('#'):
			k, v = line.rstrip('\n').split('=', 1)
			p[k.strip()] = v.replace('\\n', '\n')
	return p


def draw_tiles(db, out):
	w, h = db.execute('SELECT mapWidth, mapHeight FROM METROS').fetchone()
	color = dict(db.execute('SELECT lineId, color FROM COLOR'))
	st = {r[0]: r[1:] for r in db.execute('SELECT stationId, stationName, dotX, dotY, btnOriginX, btnOriginY, btnWidth, btnHeight FROM STATIONS')}
	lines = {}
	for line, sid in db.execute('SELECT lineId, stationId FROM NODES ORDER BY lineId, indexPosition'):
		lines.setdefault(line, []).append(sid)
	loops = [r[0] for r in db.execute('SELECT lineId FROM LINES WHERE isLoop = 1')]
	os.makedirs(out)
	for z in range(LEVELS):
		s = 0.5 ** z
		mvg = ['stroke-linejoin round', 'fill none']
		for line, sids in lines.items():
			pts = [st[i][1:3] for i in sids + sids[:1 if line in loops else 0]]
			mvg.append('stroke %s stroke-width %.1f polyline %s' % (color[line], max(3, 8 * s), ' '.join('%.1f,%.1f' % (x * s, y * s) for x, y in pts)))
		for sid, (name, x, y, bx, by, bw, bh) in st.items():
			on = [l for l, sids in lines.items() if sid in sids]
			r = max(4, (10 if len(on) > 1 else 7) * s)
			mvg.append('fill white stroke %s stroke-width %.1f circle %.1f,%.1f %.1f,%.1f' % ('#333333' if len(on) > 1 else color[on[0]], max(1.5, 3 * s), x * s, y * s, x * s + r, y * s))
			fs = 20 * s
			if fs >= 10:
				mvg.append("fill #333333 stroke none font-size %.1f text %.1f,%.1f '%s'" % (fs, (bx + bw / 2) * s - len(name) * fs / 2, (by + bh / 2) * s + fs * 0.4, name))
		convert('-size', '%dx%d' % (math.ceil(w * s), math.ceil(h * s)), 'xc:#EFEFEF', '-font', FONT, '-draw', '\n'.join(mvg),
			'+dither', '-colors', 64, '-crop', '256x256', '-set', 'filename:t', '%[fx:page.y/256]_%[fx:page.x/256]', '+repage', '-strip',
			'PNG8:%s/metro_%d_%%[filename:t].png' % (out, z))


def draw_images(db, out):
	os.makedirs(out)
	for line, c, badge in db.execute('SELECT lineId, color, badge FROM COLOR'):
		for k, sfx in ((1, ''), (2, '@2x')):
			convert('-size', '%dx%d' % (16 * k, 16 * k), 'xc:none', '-fill', 'white', '-stroke', c, '-strokewidth', 3 * k, '-draw', 'circle %d,%d %d,%.1f' % (8 * k, 8 * k, 8 * k, 2.5 * k), '-strip', 'PNG32:%s/dot%d%s.png' % (out, line, sfx))
			convert('-size', '%dx%d' % (22 * k, 30 * k), 'xc:none', '-fill', c, '-draw', 'circle %d,%d %d,%d' % (11 * k, 11 * k, 11 * k, k),
				'-draw', 'polygon %d,%d %d,%d %d,%d' % (2 * k, 15 * k, 20 * k, 15 * k, 11 * k, 29 * k), '-fill', 'white', '-draw', 'circle %d,%d %d,%d' % (11 * k, 11 * k, 11 * k, 7 * k), '-strip', 'PNG32:%s/pin%d%s.png' % (out, line, sfx))
			for size, name in ((32, ''), (20, 'small')):
				convert('-size', '%dx%d' % (size * k, size * k), 'xc:none', '-fill', c, '-draw', 'circle %d,%d %d,0' % (size * k / 2, size * k / 2, size * k / 2),
					'-fill', 'white', '-font', LATIN, '-pointsize', size * k * 0.6, '-gravity', 'center', '-annotate', '+0+0', badge, '-strip', 'PNG32:%s/%d%s%s.png' % (out, line, name, sfx))


def draw_exits(db, city, out):
	sid = EXIT_MAPS[city]
	name, lat, lon = db.execute('SELECT stationName, stationLat, stationLong FROM STATIONS WHERE stationId = ?', (sid,)).fetchone()
	c = db.execute('SELECT color FROM COLOR JOIN NODES USING (lineId) WHERE stationId = ?', (sid,)).fetchone()[0]
	mvg = ['fill #D8D4CC rectangle 0,210 480,270 rectangle 210,0 270,480', 'fill white stroke %s stroke-width 4 roundrectangle 170,190 310,290 12,12' % c,
		"fill #333333 stroke none font-size 26 text %d,250 '%s站'" % (240 - 13 * (len(name) + 1), name)]
	for ex, en, elat, elon in db.execute('SELECT exitId, exitName, latitude, longitude FROM EXITS WHERE stationId = ?', (sid,)).fetchall():
		x, y = 240 + (elon - lon) * 160000, 240 + (lat - elat) * 200000
		pois = '、'.join(r[0] for r in db.execute('SELECT poiName FROM POIS JOIN EXITSPOIs USING (poiId) WHERE exitId = ?', (ex,)))
		mvg += ['fill %s stroke none roundrectangle %d,%d %d,%d 6,6' % (c, x - 22, y - 16, x + 22, y + 16), "fill white font '%s' font-size 18 text %d,%d '%s'" % (LATIN, x - 6 * len(en), y + 7, en),
			"fill #333333 font '%s' font-size 16 text %d,%d '%s'" % (FONT, max(4, min(x - 8 * len(pois), 476 - 16 * len(pois))), y + (38 if y > 240 else -24), pois)]
	os.makedirs(out)
	convert('-size', '480x480', 'xc:#F4F1EA', '-font', FONT, '-draw', '\n'.join(mvg), '-strip', '-quality', 80, '%s/%d.jpg' % (out, sid))


def zip_info(name, stamp, mode):
	info = zipfile.ZipInfo(name, stamp)
	info.external_attr = mode << 16
	return info


def package(city, parts, zip_path, prefix='', timestamp=None):
	tmp = tempfile.mkdtemp()
	root = tmp + '/' + prefix
	os.makedirs(root, exist_ok=True)
	db = sqlite3.connect(root + 'Metro.sqlite')
	db.create_function('dist', 4, dist)
	for p in parts:
		db.executescript(open('%s/%s.sql' % (D, p), encoding='utf-8').read())
	db.commit()
	draw_tiles(db, root + 'Tiles')
	draw_images(db, root + 'images')
	draw_exits(db, city, root + 'exits')
	db.close()
	if timestamp:
		open(root + 'timestamp', 'w').write(str(timestamp))
	stamp = time.gmtime(timestamp or int(props(city)['lastupdate']))[:6]
	with zipfile.ZipFile(zip_path, 'w', zipfile.ZIP_DEFLATED) as z:
		for d, dirs, files in sorted(os.walk(tmp)):
			dirs.sort()
			rel = os.path.relpath(d, tmp)
			if rel != '.':
				z.writestr(zip_info(rel + '/', stamp, 0o40755), '')
			for f in sorted(files):
				z.writestr(zip_info(os.path.relpath(d + '/' + f, tmp), stamp, 0o100644), open(d + '/' + f, 'rb').read(), zipfile.ZIP_DEFLATED)
	shutil.rmtree(tmp)


def seed_list(city, timestamp):
	p = props(city)
	size = os.path.getsize(PKG + '%d.zip' % city)
	item = dict(id=city, name=p['name'], lastupdate=timestamp, publishNote='', mainPage=p['mainPage'], businessEntrance=p['businessEntrance'],
		areaCode=p['areaCode'], filesize=size, incrementalFilesize=size, orderIndex=p['orderIndex'], fullDownload=URL % (city, timestamp),
		incrementalDownload=URL % (city, timestamp), inMainLand=p['inMainLand'])
	xml = '<?xml version="1.0" encoding="UTF-8"?>\n<metrolist>\n<status>OK</status>\n<gdt_enable>0</gdt_enable>\n<timestamp>%d</timestamp>\n<item>%s</item>\n</metrolist>\n' % (
		timestamp, ''.join('<%s>%s</%s>' % (k, escape(str(v)), k) for k, v in item.items()))
	for f in os.listdir(ASSETS):
		if f.startswith('metrolist_'):
			os.remove(ASSETS + f)
	open(ASSETS + 'metrolist_%d' % timestamp, 'w', encoding='utf-8').write(xml)


def voices():
	for name, tones in (('destination_arriving', (880, 1320)), ('exchange_arriving', (660, 880)), ('exchange_midssed', (440, 330)), ('destination_missed', (330, 220))):
		args = ['sox', '-n', '-r', 22050, '-c', 1, '-C', 32, ASSETS + name + '.mp3']
		for t in tones:
			args += ['synth', 0.3, 'sine', t, 'fade', 0, 0.3, 0.08, ':']
		subprocess.run([str(a) for a in args[:-1]], check=True)


if __name__ == '__main__':
	os.makedirs(ASSETS, exist_ok=True)
	package(2, ['schema', 'beijing', 'derive'], ASSETS + '2.zip', '2/', BJ_BUNDLED)
	package(2, ['schema', 'beijing', 'beijing_update', 'derive'], PKG + '2.zip')
	package(27, ['schema', 'tokyo', 'derive', 'stationtimes'], PKG + '27.zip')
	seed_list(2, BJ_BUNDLED)
	voices()
