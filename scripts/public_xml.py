#!/usr/bin/env python3
# Writes <res>/values/public.xml from com.tc.cm.R for every resource <res> defines, then checks the ids with aapt.
# Usage: scripts/public_xml.py [res dir, default src/main/res]
import os, re, shutil, subprocess, sys, tempfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(ROOT, 'src/main/res'))
FW = '/usr/share/android-framework-res/framework-res.apk'
ARRAYS = {'string-array': 'array', 'integer-array': 'array', 'array': 'array'}
# aapt 1 allows only attr as type 0x01, so anim moves to type 0x0b, which R leaves free (the code only
# hands R.anim ids to overridePendingTransition). Types that R lacks get types from 0x0d on: aapt puts
# an unpinned type at 0x01 and fails.
MOVED = {'anim': 0x0b}

def parse_r(path):
	ids, styleables, cls = {}, {}, None
	for m in re.finditer(r'class\s+(\w+)\s*\{|int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)|int\[\]\s*(\w+)\s*=\s*\{([^}]*)\}', open(path, encoding='utf-8').read()):
		if m.group(1): cls = m.group(1)
		elif m.group(2) and cls != 'styleable': ids[(cls, m.group(2))] = int(m.group(3), 16)
		elif m.group(4): styleables[m.group(4)] = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(5))]
	return ids, styleables

def defined(res):
	found = {}
	for d in sorted(os.listdir(res)):
		typ = d.split('-')[0]
		for f in sorted(os.listdir(os.path.join(res, d))):
			p = os.path.join(res, d, f)
			if f.endswith('.xml'):
				found.update((('id', n), n) for n in re.findall(r'@\+id/(\w+)', open(p, encoding='utf-8').read()))
			if typ != 'values':
				found[(typ, f.split('.')[0])] = f.split('.')[0]
			elif f != 'public.xml' and f.endswith('.xml'):
				for e in ET.parse(p).getroot():
					if e.tag == 'declare-styleable':
						found.update((('attr', a.get('name')), a.get('name')) for a in e if a.tag == 'attr' and ':' not in a.get('name'))
					elif e.get('name'):
						found[(e.get('type') if e.tag == 'item' else ARRAYS.get(e.tag, e.tag), e.get('name').replace('.', '_'))] = e.get('name')
	return found

def main():
	r, r_styleables = parse_r(os.path.join(ROOT, 'src/main/java/com/tc/cm/R.java'))
	have = defined(RES)
	pin = {k: v & ~0xff0000 | MOVED[k[0]] << 16 if k[0] in MOVED else v for k, v in r.items() if k in have}
	extra = sorted({t for t, n in have} - {t for t, n in r})
	for i, t in enumerate(extra):
		for j, k in enumerate(sorted(k for k in have if k[0] == t)):
			pin[k] = 0x7f000000 | (0x0d + i) << 16 | j
	lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- written by scripts/public_xml.py from com.tc.cm.R -->', '<resources>']
	lines += ['    <public type="%s" name="%s" id="0x%08x" />' % (k[0], have[k], v) for v, k in sorted((v, k) for k, v in pin.items())]
	lines.append('</resources>\n')
	out = os.path.join(RES, 'values', 'public.xml')
	os.makedirs(os.path.dirname(out), exist_ok=True)
	tmp = os.path.join(os.path.dirname(RES), '.public.xml.tmp')
	open(tmp, 'w', encoding='utf-8').write('\n'.join(lines))
	os.replace(tmp, out)
	gen = tempfile.mkdtemp(prefix='res-check-')
	p = subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-S', RES,
		'-A', os.path.join(ROOT, 'src/main/assets'), '-I', FW, '-F', os.path.join(gen, 'res-check.ap_'), '-m', '-J', gen],
		capture_output=True, text=True)
	if p.returncode:
		sys.exit('aapt failed:\n' + p.stderr)
	g, g_styleables = parse_r(os.path.join(gen, 'com/tc/cm/bj/R.java'))
	shutil.rmtree(gen, True)
	bad = ['%s/%s: aapt 0x%08x, wanted 0x%08x' % (t, n, v, pin[(t, n)]) for (t, n), v in sorted(g.items()) if (t, n) in pin and pin[(t, n)] != v]
	bad += ['styleable %s differs' % n for n, v in sorted(g_styleables.items()) if n in r_styleables and r_styleables[n] != v]
	print('%d resources pinned, %d of R missing from res' % (len(pin), len(set(r) - set(pin))))
	if bad:
		sys.exit('mismatch:\n' + '\n'.join(bad))

main()
