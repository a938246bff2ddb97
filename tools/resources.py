#!/usr/bin/env python3
"""Build step (exec-maven-plugin, generate-sources): puts the AARs' classes on the class path,
links the resources with Debian's aapt and pins the app's resources to the ids of the committed
src/main/java/lantevik/single/radio/R.java.

Reads target/aars-main.txt and target/aars-test.txt (maven-dependency-plugin build-classpath).
Writes target/classes and target/test-classes (AAR classes), target/generated-sources/aapt
(androidx.lantevik.lk.R and the libraries' R classes), target/resources.ap_ and Robolectric's
com/android/tools/test_config.properties.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
COMMITTED_R = os.path.join(ROOT, 'src/main/java/lantevik/single/radio/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
UNPACKED = os.path.join(TARGET, 'aar')
GEN = os.path.join(TARGET, 'generated-sources/aapt')
PUBLIC_RES = os.path.join(TARGET, 'public-res')
AP = os.path.join(TARGET, 'resources.ap_')
# Types the committed R holds that aapt1 can't pin at those ids (attr must be 0x01) or that the
# code never names.
UNPINNED = {'anim', 'attr', 'styleable'}


def read_list(name):
    path = os.path.join(TARGET, name)
    if not os.path.exists(path):
        return []
    text = open(path).read().strip()
    return [p for p in text.split(os.pathsep) if p]


def unpack_jar(data, dest):
    with zipfile.ZipFile(data) as jar:
        for entry in jar.infolist():
            n = entry.filename
            if entry.is_dir() or (n.startswith('META-INF/') and not n.startswith('META-INF/services/')):
                continue
            jar.extract(entry, dest)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"\s*/>', r'<attr name="\1"/>', text)
    return text


def unpack_aar(aar, classes_dir):
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(UNPACKED, name)
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    libs = os.path.join(dest, 'libs')
    jars = [os.path.join(dest, 'classes.jar')]
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
    for jar in jars:
        if os.path.exists(jar):
            unpack_jar(jar, classes_dir)
    res = os.path.join(dest, 'res')
    if not os.path.isdir(res) or not os.listdir(res):
        return None, None
    for folder in os.listdir(res):
        for f in os.listdir(os.path.join(res, folder)):
            if not f.endswith('.xml'):
                continue
            p = os.path.join(res, folder, f)
            text = open(p, encoding='utf-8').read()
            if folder.startswith('values'):
                text = fix_values(text)
            elif folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(p, 'w', encoding='utf-8').write(text)
    package = None
    rtxt = os.path.join(dest, 'R.txt')
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, 'AndroidManifest.xml')).read()).group(1)
    return res, package


def committed_ids():
    """(type, name) -> id from the committed R.java."""
    ids, kind = {}, None
    for line in open(COMMITTED_R, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
        if m and kind not in UNPINNED:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def aapt(res_dirs, packages, out_symbols=None, final=False):
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
           '-I', FRAMEWORK]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    if final:
        cmd += ['-m', '-J', GEN, '--custom-package', 'androidx.lantevik.lk', '-F', AP]
        if packages:
            cmd += ['--extra-packages', ':'.join(packages)]
    if out_symbols:
        cmd += ['-m', '-J', out_symbols, '--output-text-symbols', out_symbols]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')


def main():
    main_aars = read_list('aars-main.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    classes = os.path.join(TARGET, 'classes')
    test_classes = os.path.join(TARGET, 'test-classes')
    res_dirs, packages = [], []
    for aar in main_aars:
        res, package = unpack_aar(aar, classes)
        if res:
            res_dirs.append(res)
        if package and package not in packages:
            packages.append(package)
    for aar in test_aars:
        unpack_aar(aar, test_classes)

    # First pass: which resources exist, then pin those that the committed R names.
    symbols = os.path.join(TARGET, 'symbols')
    shutil.rmtree(symbols, ignore_errors=True)
    os.makedirs(symbols)
    aapt([APP_RES] + res_dirs, packages, out_symbols=symbols)
    existing = set()
    for line in open(os.path.join(symbols, 'R.txt')):
        parts = line.split()
        if parts[0] == 'int':
            existing.add((parts[1], parts[2]))
    wanted = committed_ids()
    # One type byte per type: an entry whose id lies in another type's range can't be pinned.
    type_byte = {}
    for (kind, _), value in wanted.items():
        type_byte.setdefault(kind, []).append((value >> 16) & 0xff)
    type_byte = {k: max(set(v), key=v.count) for k, v in type_byte.items()}
    public = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), value in sorted(wanted.items(), key=lambda kv: kv[1]):
        if (kind, name) in existing and (value >> 16) & 0xff == type_byte[kind]:
            # aapt wants a pinned id defined beside its declaration, not only in a later layout.
            if kind == 'id':
                public.append('    <item type="id" name="%s"/>' % name)
            public.append('    <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value))
    public.append('</resources>')
    shutil.rmtree(PUBLIC_RES, ignore_errors=True)
    os.makedirs(os.path.join(PUBLIC_RES, 'values'))
    open(os.path.join(PUBLIC_RES, 'values', 'public.xml'), 'w').write('\n'.join(public) + '\n')

    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    aapt([PUBLIC_RES, APP_RES] + res_dirs, packages, final=True)

    # Every resource that the code names must exist.
    used = set()
    for folder, _, files in os.walk(os.path.join(ROOT, 'src/main/java')):
        for f in files:
            if f.endswith('.java') and f != 'R.java':
                text = open(os.path.join(folder, f), encoding='utf-8').read()
                used.update(re.findall(r'(?<![\w.])R\.(\w+)\.(\w+)', text))
    missing = sorted('R.%s.%s' % u for u in used if u[0] not in UNPINNED and u not in existing)
    if missing:
        sys.exit('resources named by the code but missing: %s' % ' '.join(missing))
    generated, kind = {}, None
    for line in open(os.path.join(GEN, 'androidx/lantevik/lk/R.java'), encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            kind = m.group(1)
        m = re.match(r'\s*public static final int (\w+)\s*=\s*(0x[0-9a-f]+);', line)
        if m:
            generated[(kind, m.group(1))] = int(m.group(2), 16)
    moved = sorted('R.%s.%s' % u for u in used if u in generated and u in wanted and generated[u] != wanted[u])
    if moved:
        sys.exit('resources whose id differs from the committed R.java: %s' % ' '.join(moved))

    config = os.path.join(test_classes, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=lantevik.single.radio\n'
                % (MANIFEST, AP))


if __name__ == '__main__':
    main()
