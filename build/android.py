#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path, so this script unzips the AARs that maven-dependency-plugin copied
into <target>/aars and puts their classes on the class paths (aars/main -> classes, aars/test ->
test-classes). Then Debian's aapt builds R and the resource apk from the manifest, src/main/res,
src/main/assets and the libraries' res folders (in a copy rewritten for aapt v1), and each library
package gets an R whose nested classes extend the app's. Robolectric finds the apk and the manifest through
com/android/tools/test_config.properties on the test class path.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP = 'com.lorretix.e_medicinepatient'
LOCALE = re.compile(r'^(?:[a-z]{2,3}(?:-r[A-Z]{2})?|b\+.*)$')

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[1])
main = os.path.join(root, 'src', 'main')
gen = os.path.join(target, 'generated-sources', 'r')
apk = os.path.join(target, 'resources.apk')


def unpack(aar, into_classes):
    """Extracts one AAR into target/aar/<name> and its jars' classes into a class folder."""
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, 'aar', name)
    if not os.path.isdir(out):
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
    stamp = os.path.join(out, '.classes')
    if not os.path.exists(stamp):
        for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(into_classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        open(stamp, 'w').close()
    return out


def version(folder):
    m = re.search(r'-v(\d+)$', folder)
    return int(m.group(1)) if m else 0


def rewrite_res(src, dst):
    """Copies a library's res folder in the form aapt v1 reads (API 29 framework)."""
    macros = {}
    for f in glob.glob(os.path.join(src, 'values*', '*.xml')):
        for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[n] = v
    for folder in os.listdir(src):
        qualifiers = folder.split('-', 1)[1] if '-' in folder else ''
        if version(folder) > 29 or LOCALE.match(qualifiers):
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for f in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, f)
            if not f.endswith('.xml'):
                shutil.copy(path, os.path.join(dst, folder, f))
                continue
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
            text = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], text)
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', text)
            text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
            text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
            text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
            if folder.startswith('layout'):
                text = text.replace('"@id/', '"@+id/')
            open(os.path.join(dst, folder, f), 'w', encoding='utf-8').write(text)


def newest(*paths):
    times = [os.path.getmtime(p) for p in paths if os.path.isfile(p)]
    times += [os.path.getmtime(os.path.join(d, f)) for top in paths for d, _, fs in os.walk(top) for f in fs]
    return max(times or [0])


libs = [unpack(a, os.path.join(target, 'classes')) for a in sorted(glob.glob(os.path.join(target, 'aars', 'main', '*.aar')))]
for a in sorted(glob.glob(os.path.join(target, 'aars', 'test', '*.aar'))):
    unpack(a, os.path.join(target, 'test-classes'))

res_dirs = []
for lib in libs:
    src = os.path.join(lib, 'res')
    dst = os.path.join(target, 'aar-res', os.path.basename(lib))
    if os.path.isdir(src) and os.listdir(src):
        if not os.path.isdir(dst):
            rewrite_res(src, dst)
        res_dirs.append(dst)

manifest = os.path.join(main, 'AndroidManifest.xml')
r_java = os.path.join(gen, *APP.split('.'), 'R.java')
if not os.path.exists(apk) or not os.path.exists(r_java) or newest(manifest, os.path.join(main, 'res'), os.path.join(main, 'assets')) > os.path.getmtime(apk):
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', FRAMEWORK,
           '-J', gen, '-F', apk, '-S', os.path.join(main, 'res')]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(main, 'assets')):
        cmd += ['-A', os.path.join(main, 'assets')]
    subprocess.run(cmd, check=True)

    # Library R classes extend the app's nested R classes, which therefore lose their final.
    text = open(r_java, encoding='utf-8').read()
    text = text.replace('public static final class', 'public static class')
    # androidx.core reads ColorStateListItem_android_lStar; android:lStar is past API 29.
    m = re.search(r'public static final int ColorStateListItem_lStar\s*=\s*(\d+);', text)
    if m and 'ColorStateListItem_android_lStar' not in text:
        text = text.replace(m.group(0), m.group(0) + '\n        public static final int ColorStateListItem_android_lStar = %s;' % m.group(1))
    open(r_java, 'w', encoding='utf-8').write(text)
    kinds = re.findall(r'public static class (\w+) \{', text)
    packages = set()
    for lib in libs:
        mf = os.path.join(lib, 'AndroidManifest.xml')
        if os.path.exists(mf):
            packages.add(re.search(r'package="([^"]+)"', open(mf, encoding='utf-8').read()).group(1))
    for pkg in packages - {APP}:
        folder = os.path.join(gen, *pkg.split('.'))
        os.makedirs(folder, exist_ok=True)
        body = ''.join('    public static class %s extends %s.R.%s {}\n' % (k, APP, k) for k in kinds)
        open(os.path.join(folder, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (pkg, body))

config = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
os.makedirs(os.path.dirname(config), exist_ok=True)
open(config, 'w').write('android_resource_apk=%s\nandroid_merged_manifest=%s\n' % (apk, manifest))
