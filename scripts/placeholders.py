#!/usr/bin/env python3
# Writes a placeholder for every drawable of com.tc.cm.R into <res>/drawable: a solid shape as PNG,
# a <selector> for X_bg over its state siblings, <animation-list> for the progress spinners, tiled dash lines.
# Usage: scripts/placeholders.py [res dir, default src/main/res]
# Icon-only controls get a word (LABELS, on every state image) when ImageMagick's convert is present.
import colorsys, os, re, shutil, struct, subprocess, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'src/main/res'), 'drawable')
NAMES = re.findall(r'int (\w+) = 0x7f05', open(os.path.join(ROOT, 'src/main/java/com/tc/cm/R.java')).read())
XML = '<?xml version="1.0" encoding="utf-8"?>\n'
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'
WORDS = {'blue': (59, 143, 224), 'red': (224, 72, 72), 'green': (60, 179, 113), 'yellow': (240, 192, 32),
	'white': (244, 244, 244), 'pink': (240, 140, 180), 'grey': (176, 176, 176), 'dark': (110, 110, 110), 'light': (214, 214, 214)}
ACTIVE = ('down', 'pressed', 'press', 'selected', 'on', 'yes')
NORMAL = ('up', 'normal', 'off', 'default', 'no')
NINE = {'tc_progress_cover_image', 'tc_no_anim_progress_image', 'tc_no_anim_progress_cover_image'}
PAIRS = [('down', 'up'), ('blue', 'grey'), ('red', 'grey'), ('yellow', 'white')]
SELECTORS = {'cm_mainmap_zoom_in_bg': ('cm_main_map_zoom_in_blue', 'cm_main_map_zoom_in_grey'),
	'cm_mainmap_zoom_out_bg': ('cm_main_map_zoom_out_blue', 'cm_main_map_zoom_out_grey'),
	'retry_btn_selector': ('retry_btn_press', 'retry_btn_default'),
	'tc_ios_normal_btn': ('tc_ios_dialog_pressed_btn_bg', 'tc_ios_dialog_normal_btn_bg'),
	'tc_ios_cancel_btn': ('tc_ios_dialog_pressed_btn_bg', 'tc_ios_dialog_cancel_btn_bg'),
	'cm_right_favorite_tag_bg': ('cm_right_favorite_yes', 'cm_right_favorite_no')}
LABELS = {'tc_action_bar_back': 'back', 'tky_actionbar_back': 'back', 'cm_action_bar_backroute': 'reverse', 'cm_action_bar_go': 'go',
	'tc_action_bar_cancel': 'cancel', 'tc_action_bar_send': 'send', 'cm_action_bar_online_map': 'online', 'cm_action_bar_offline_map': 'offline',
	'tky_actionbar_fav_bg': 'fav', 'tc_action_bar_cross': 'close', 'tc_action_bar_check_update': 'update', 'cm_webapp_right_fav_bg': 'fav',
	'tc_action_bar_share': 'share', 'tc_action_bar_refresh': 'refresh', 'cm_action_bar_my': 'me', 'cm_action_bar_fav': 'fav',
	'tc_action_bar_aboutus': 'about', 'cm_mainmap_locate_bg': 'locate', 'cm_mainmap_stations_bg': 'stations', 'cm_mainmap_search_bg': 'search',
	'cm_mainmap_zoom_in_bg': 'in', 'cm_mainmap_zoom_out_bg': 'out', 'cm_mainmap_notice_red': 'notice', 'cm_mainmap_notice_green': 'notice',
	'cm_main_clear': 'clear', 'tky_buybuybuy': 'shop', 'cm_arrow_grey_light': 'more', 'cm_station_start_bg': 'start', 'cm_station_end_bg': 'end',
	'cm_station_exit_map_bg': 'exits', 'cm_favourite_bg': 'fav', 'cm_share_bg': 'share', 'cm_report_bg': 'report',
	'tky_station_nearby_buybuybuy': 'shop', 'cm_route_map_extend_bg': 'expand', 'cm_route_map_retract_bg': 'shrink', 'cm_notice_bg': 'notice',
	'cm_more_bg': 'more', 'cm_notice_back_bg': 'back', 'cm_notice_finish_bg': 'done', 'cm_route_more_effect_bg': 'fast',
	'cm_route_less_exchange_bg': 'fewer', 'cm_lines_by_line_bg': 'lines', 'cm_lines_by_station_bg': 'stations',
	'cm_download_title_mainland_bg': 'mainland', 'cm_download_title_oversea_bg': 'overseas', 'tky_station_times_workday_bg': 'weekday',
	'tky_station_times_saturday_bg': 'sat', 'tky_station_times_sunday_bg': 'sun', 'cm_right_favorite_bg': 'fav', 'cm_right_history_bg': 'history',
	'cm_right_favorite_tag_bg': 'fav', 'cm_select_station_bookmark': 'fav', 'cm_select_station_exchange_up': 'swap',
	'cm_broadcast_report_bg': 'report', 'cm_exit_online_map_locate_bg': 'locate', 'cm_exit_online_map_report_bg': 'report', 'tc_weixin_login_btn': 'login'}
CONVERT, FONT = shutil.which('convert'), '/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf'
for n in NAMES:
	for a, b in PAIRS:
		if n.endswith('_bg') and n[:-2] + a in NAMES and n[:-2] + b in NAMES:
			SELECTORS[n] = (n[:-2] + a, n[:-2] + b)

def png(path, w, h, pixel):
	rows = b''.join(b'\0' + b''.join(struct.pack('4B', *pixel(x, y)) for x in range(w)) for y in range(h))
	chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
	open(path, 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(rows, 9)) + chunk(b'IEND', b''))

def colour(n):
	parts = n.split('_')
	state = parts[-1].rstrip('0123456789')
	base = parts[:-1] if state in ACTIVE + NORMAL else parts
	words = [p for p in base[-2:] if p in WORDS]
	c = WORDS[words[-1]] if words else tuple(int(v * 255) for v in colorsys.hsv_to_rgb((zlib.crc32('_'.join(base).encode()) % 360) / 360.0, 0.55, 0.85))
	mix = 0.6 if state in NORMAL else 0.0
	if re.search(r'_bg$|rectangle|input|title|viewpager|shadow|tip', n): mix = max(mix, 0.5)
	k = 0.85 if state in ACTIVE else 1.0
	return tuple(int(v * k * (1 - mix) + 255 * mix) for v in c)

def kind(n):
	# (width, height, shape) with shape: rect full fill, round rounded square, oval circle, dash half filled
	if re.search(r'dash.*item', n): return (8, 2, 'dash') if 'horizontal' in n else (2, 8, 'dash')
	if n == 'cm_route_line': return (4, 24, 'rect')
	if re.search(r'cover|logo|_empty|listview_empty|no_favorite|no_history|kefu|aboutus|^cm_icon$', n): return (96, 96, 'round')
	if re.search(r'_bg$|rectangle|input|title|viewpager|shadow|spinner|_btn_|_btn$|retry_btn', n): return (16, 16, 'rect')
	if re.search(r'_dot', n): return (12, 12, 'oval')
	if re.search(r'pin|compass|progress|notification|circle|oval|touch_down|_tip', n): return (24, 24, 'oval')
	if re.search(r'_(up|down|blue|grey|red|white|yellow)$|title|tab|by_', n): return (40, 40, 'round')
	return (32, 32, 'oval')

def shape(w, h, s, c):
	fill, none = c + (255,), (0, 0, 0, 0)
	def pixel(x, y):
		if s == 'oval': return fill if (2 * x + 1 - w) ** 2 / w ** 2 + (2 * y + 1 - h) ** 2 / h ** 2 <= 1 else none
		if s == 'dash': return fill if (x if w > h else y) < max(w, h) // 2 else none
		if s == 'round':
			r = min(w, h) // 6; dx, dy = max(r - x, x - (w - 1 - r), 0), max(r - y, y - (h - 1 - r), 0)
			return fill if dx * dx + dy * dy <= r * r else none
		return fill
	return pixel

def write(name, text):
	open(os.path.join(OUT, name + '.xml'), 'w', encoding='utf-8').write(XML + text)

os.makedirs(OUT, exist_ok=True)
for n in NAMES:
	if n in SELECTORS:
		a, b = SELECTORS[n]
		items = ''.join('    <item android:%s="true" android:drawable="@drawable/%s" />\n' % (st, a) for st in ('state_pressed', 'state_selected', 'state_checked'))
		write(n, '<selector %s>\n%s    <item android:drawable="@drawable/%s" />\n</selector>\n' % (NS, items, b))
	elif re.match(r'(cm|tc)_progress_animation$', n):
		frames = sorted((f for f in NAMES if re.match(n[:-9] + r'\d+$', f)), key=lambda f: int(re.sub(r'\D', '', f)))
		write(n, '<animation-list %s android:oneshot="false">\n%s</animation-list>\n' % (NS, ''.join(
			'    <item android:drawable="@drawable/%s" android:duration="60" />\n' % f for f in frames)))
	elif {n + '_item', n.replace('dashline_', 'dashline_item_')} & set(NAMES) - {n}:
		item = (n + '_item' if n + '_item' in NAMES else n.replace('dashline_', 'dashline_item_'))
		write(n, '<bitmap %s android:src="@drawable/%s" android:tileMode="repeat" />\n' % (NS, item))
	else:
		w, h, s = kind(n)
		c = colour(n)
		if re.match(r'(cm|tc)_progress\d+$', n):
			i = int(re.sub(r'\D', '', n)); c = tuple(int(v * 255) for v in colorsys.hsv_to_rgb(i / 18.0, 0.6, 0.9))
		if n in NINE:
			# nine-patch (TCProgressBar casts these): 1px frame marks the middle as stretchable; covers are hollow
			w, h, inner = 14, 14, shape(12, 12, 'rect', c)
			hollow = n.endswith('cover_image')
			png(os.path.join(OUT, n + '.9.png'), w, h, lambda x, y: (0, 0, 0, 255) if (x == 0 or y == 0) and 3 <= x + y <= 10
				else (0, 0, 0, 0) if x in (0, 13) or y in (0, 13) or hollow and 3 <= x <= 10 and 3 <= y <= 10 else inner(x - 1, y - 1))
		else:
			word = LABELS.get(n) or next((LABELS[k] for k, v in SELECTORS.items() if n in v and k in LABELS), None) if CONVERT else None
			if word:
				tw = int(subprocess.check_output([CONVERT, '-font', FONT, '-pointsize', '11', 'label:' + word, '-format', '%w', 'info:']))
				w, h, s = max(w, tw + 8), max(h, 20), 'round' if s == 'oval' else s
			png(os.path.join(OUT, n + '.png'), w, h, shape(w, h, s, c))
			if word:
				ink = '#222222' if 0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2] > 150 else '#FFFFFF'
				subprocess.check_call([CONVERT, os.path.join(OUT, n + '.png'), '-gravity', 'center', '-font', FONT, '-pointsize', '11',
					'-fill', ink, '-annotate', '+0+0', word, 'PNG32:' + os.path.join(OUT, n + '.png')])

# share pictures the code opens from the assets (CMMainActivity, CMRouteActivity, CMWebViewActivity)
for n, w, h in (('recommendation_pic', 240, 240), ('route_share_added_pic', 240, 48)):
	png(os.path.join(OUT, '..', '..', 'assets', n + '.png'), w, h, shape(w, h, 'rect', colour(n)))
