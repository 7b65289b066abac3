#!/usr/bin/env python3
"""Links the app's resources with Debian's aapt, the way the Android build would.

Run by Maven in generate-sources (after dependency:build-classpath wrote target/aars.txt):
- unpacks every AAR, puts its classes on the class path (target/classes) and mends the
  few resource forms aapt1 can't read;
- pins each resource that src/main/res defines to the id the committed R.java gives it
  (a generated public.xml), so the committed R stays the app's R;
- links everything into target/resources.ap_ and writes each library's R class with
  aapt's ids into target/generated-sources/r;
- writes the test_config.properties that Robolectric reads to find the app.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'target')
RES = os.path.join(ROOT, 'src/main/res')
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
APP_R = os.path.join(ROOT, 'src/main/java/com/privevex/qruitend/R.java')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
PACKAGE = 'com.privevex.qruitend'


def unpack_aars():
    aars = open(os.path.join(TARGET, 'aars.txt')).read().strip().split(os.pathsep)
    classes = os.path.join(TARGET, 'classes')
    libs = []
    for aar in sorted(a for a in aars if a):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aars', name)
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, 'classes.jar')]
        libdir = os.path.join(out, 'libs')
        if os.path.isdir(libdir):
            jars += [os.path.join(libdir, j) for j in os.listdir(libdir) if j.endswith('.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for member in z.namelist():
                        if member.endswith('.class') and not member.startswith('META-INF/'):
                            z.extract(member, classes)
        mend_res(os.path.join(out, 'res'))
        libs.append(out)
    return libs


def mend_res(res):
    if not os.path.isdir(res):
        return
    for folder, _, files in os.walk(res):
        for f in files:
            if not f.endswith('.xml'):
                continue
            path = os.path.join(folder, f)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r'\1', new)
            new = re.sub(r'<attr format="[^"]*"\s+(name="android:)', r'<attr \1', new)
            new = new.replace('"@id/', '"@+id/')
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def committed_ids():
    ids, kind = {}, None
    for line in open(APP_R, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            kind = m.group(1)
            continue
        m = re.search(r'public static final int (\w+) = (-?\d+);', line)
        if m:
            ids[(kind, m.group(1))] = int(m.group(2))
    return ids


def defined_resources():
    """(type, R field name) of every resource src/main/res defines."""
    found = set()
    for folder in os.listdir(RES):
        kind = folder.split('-')[0]
        path = os.path.join(RES, folder)
        for f in os.listdir(path):
            if kind == 'values':
                text = open(os.path.join(path, f), encoding='utf-8').read()
                for tag, name in re.findall(r'<(string-array|integer-array|array|string|color|dimen|style|item type="\w+")\s+name="([^"]+)"', text):
                    t = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                    if t.startswith('item'):
                        t = re.search(r'type="(\w+)"', t).group(1)
                    found.add((t, name.replace('.', '_')))
            else:
                found.add((kind, f.split('.')[0]))
                if f.endswith('.xml'):
                    text = open(os.path.join(path, f), encoding='utf-8').read()
                    for name in re.findall(r'@\+id/(\w+)', text):
                        found.add(('id', name))
    return found


def write_public(gen):
    ids = committed_ids()
    defined = defined_resources()
    values = os.path.join(gen, 'values')
    os.makedirs(values, exist_ok=True)
    style_names = {}
    for folder in os.listdir(RES):
        if folder.startswith('values'):
            for f in os.listdir(os.path.join(RES, folder)):
                text = open(os.path.join(RES, folder, f), encoding='utf-8').read()
                for name in re.findall(r'<style\s+name="([^"]+)"', text):
                    style_names[name.replace('.', '_')] = name
    lines = ['<?xml version="1.0" encoding="utf-8"?>', '<resources>']
    for (kind, name), value in sorted(ids.items()):
        if kind == 'anim':
            continue
        if kind == 'id':
            lines.append('  <item type="id" name="%s"/>' % name)
        elif (kind, name) not in defined:
            continue
        res_name = style_names.get(name, name) if kind == 'style' else name
        lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, res_name, value & 0xffffffff))
    lines.append('</resources>')
    open(os.path.join(values, 'public.xml'), 'w').write('\n'.join(lines) + '\n')


def read_symbols(path):
    symbols = {}
    for line in open(path, encoding='utf-8'):
        parts = line.split(' ', 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def write_library_r(libs, app_symbols):
    out = os.path.join(TARGET, 'generated-sources/r')
    shutil.rmtree(out, ignore_errors=True)
    packages = {}
    for lib in libs:
        rtxt = os.path.join(lib, 'R.txt')
        manifest = os.path.join(lib, 'AndroidManifest.xml')
        if not os.path.exists(rtxt) or not os.path.exists(manifest):
            continue
        pkg = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        if pkg == PACKAGE:
            continue
        packages.setdefault(pkg, {}).update(read_symbols(rtxt))
    for pkg, symbols in packages.items():
        classes = {}
        for (kind, name), (jtype, value) in symbols.items():
            found = app_symbols.get((kind, name))
            if found is None and '_android_' in name:
                found = app_symbols.get((kind, name.replace('_android_', '_')))
            jtype, value = found if found else (jtype, value)
            classes.setdefault(kind, []).append('    public static %s %s = %s;' % (jtype, name, value))
        body = ['package %s;' % pkg, '', 'public final class R {']
        for kind in sorted(classes):
            body.append('  public static final class %s {' % kind)
            body += sorted(classes[kind])
            body.append('  }')
        body.append('}')
        folder = os.path.join(out, pkg.replace('.', '/'))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, 'R.java'), 'w').write('\n'.join(body) + '\n')


def main():
    libs = unpack_aars()
    gen = os.path.join(TARGET, 'public-res')
    shutil.rmtree(gen, ignore_errors=True)
    write_public(gen)
    symbols_dir = os.path.join(TARGET, 'aapt')
    os.makedirs(symbols_dir, exist_ok=True)
    command = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors',
               '-M', MANIFEST, '-I', FRAMEWORK, '-S', RES, '-S', gen]
    for lib in libs:
        if os.path.isdir(os.path.join(lib, 'res')):
            command += ['-S', os.path.join(lib, 'res')]
    command += ['-F', os.path.join(TARGET, 'resources.ap_'), '-J', symbols_dir,
                '--output-text-symbols', symbols_dir]
    result = subprocess.run(command, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)
    write_library_r(libs, read_symbols(os.path.join(symbols_dir, 'R.txt')))
    config = os.path.join(TARGET, 'test-classes/com/android/tools')
    os.makedirs(config, exist_ok=True)
    assets = os.path.join(ROOT, 'src/main/assets')
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\n' % MANIFEST)
        f.write('android_resource_apk=%s\n' % os.path.join(TARGET, 'resources.ap_'))
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % PACKAGE)


if __name__ == '__main__':
    main()
