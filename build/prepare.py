#!/usr/bin/env python3
"""Build step run by Maven (exec-maven-plugin, generate-sources).

Usage: prepare.py BASE_DIR TARGET_DIR FRAMEWORK_RES_APK

1. Unpacks each AAR that Maven copied to TARGET/aars: its classes.jar and libs/*.jar go into
   TARGET/classes (the class path of the compile and of the tests), its res/ into TARGET/aar/<name>.
2. Copies of the library res are made readable for Debian's aapt (API 29): <macro> values are
   expanded, and attributes newer than API 29 (android:lStar) are renamed or dropped.
3. aapt links src/main/res with the library res against framework-res.apk: it writes R.java for the
   app and for every library package (their code reads their own R at run time) and the resource
   apk that Robolectric loads.
4. Copies src/main/java into TARGET/src, the folder that Kotlin and javac compile, without the
   files that build/excluded.txt lists (one path or glob a line, relative to src/main/java):
   those are still out of the build, and README says why.
5. Writes com/android/tools/test_config.properties, which tells Robolectric where the manifest and
   the resource apk are.
"""
import fnmatch, os, re, shutil, subprocess, sys, zipfile, glob

base, target, framework = sys.argv[1], sys.argv[2], sys.argv[3]
aar_dir = os.path.join(target, "aars")
out_dir = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(base, "src", "main", "AndroidManifest.xml")
app_res = os.path.join(base, "src", "main", "res")
assets = os.path.join(base, "src", "main", "assets")
os.makedirs(classes, exist_ok=True)

aars = sorted(glob.glob(os.path.join(aar_dir, "*.aar")))
stamp = os.path.join(out_dir, ".stamp")
listing = "\n".join(os.path.basename(a) for a in aars)
packages = []

MACRO = re.compile(r'<macro name="([^"]+)">([^<]*)</macro>\s*')
NEWER_ATTRS = re.compile(r'\s+android:lStar="[^"]*"')


def patch_res(res):
    """Makes one library's res readable for aapt 29."""
    # Folders for API levels past 29 name framework resources that aapt 29 doesn't know.
    for d in glob.glob(os.path.join(res, "*-v*")):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(d)
    macros = {}
    files = glob.glob(os.path.join(res, "**", "*.xml"), recursive=True)
    for f in files:
        text = open(f, encoding="utf-8").read()
        for name, value in MACRO.findall(text):
            macros[name] = value.strip()
    for f in files:
        text = open(f, encoding="utf-8").read()
        new = MACRO.sub("", text)
        for _ in range(5):
            new2 = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), new)
            if new2 == new:
                break
            new = new2
        new = new.replace('<attr name="android:lStar"/>', '<attr name="android_lStar"/>')
        new = NEWER_ATTRS.sub("", new)
        new = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
        if os.sep + "layout" in f:
            new = new.replace('"@id/', '"@+id/')
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
        new = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


if not os.path.exists(stamp) or open(stamp).read() != listing:
    shutil.rmtree(out_dir, ignore_errors=True)
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        dest = os.path.join(out_dir, name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [os.path.join(dest, "classes.jar")] + glob.glob(os.path.join(dest, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    for info in z.infolist():
                        if info.filename.startswith("META-INF/") and not info.filename.startswith("META-INF/services/"):
                            continue
                        z.extract(info, classes)
        if os.path.isdir(os.path.join(dest, "res")):
            patch_res(os.path.join(dest, "res"))
    os.makedirs(out_dir, exist_ok=True)
    open(stamp, "w").write(listing)

res_dirs, packages = [], []
for aar in aars:
    dest = os.path.join(out_dir, os.path.basename(aar)[:-4])
    m = os.path.join(dest, "AndroidManifest.xml")
    if os.path.exists(m):
        pkg = re.search(r'package="([^"]+)"', open(m, encoding="utf-8").read())
        if pkg and os.path.exists(os.path.join(dest, "R.txt")) and os.path.getsize(os.path.join(dest, "R.txt")) > 0:
            packages.append(pkg.group(1))
    if os.path.isdir(os.path.join(dest, "res")):
        res_dirs.append(os.path.join(dest, "res"))

# The one attribute the renamed android:lStar entries refer to.
extra_res = os.path.join(target, "extra-res", "values")
os.makedirs(extra_res, exist_ok=True)
open(os.path.join(extra_res, "attrs.xml"), "w").write(
    '<?xml version="1.0" encoding="utf-8"?>\n<resources><attr name="android_lStar" format="float"/></resources>\n')

os.makedirs(gen, exist_ok=True)
apk = os.path.join(target, "resources.ap_")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", manifest, "-I", framework,
       "-J", gen, "-F", apk]
if os.path.isdir(app_res):
    cmd += ["-S", app_res]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-S", os.path.dirname(extra_res)]
if os.path.isdir(assets):
    cmd += ["-A", assets]
packages = sorted(set(p for p in packages if p != "net.lormelix.notiarch"))
if packages:
    cmd += ["--extra-packages", ":".join(packages)]
result = subprocess.run(cmd, capture_output=True, text=True)
if result.returncode != 0:
    sys.stderr.write(result.stdout + result.stderr)
    sys.exit(result.returncode)

config_dir = os.path.join(classes, "com", "android", "tools")
os.makedirs(config_dir, exist_ok=True)
with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
    f.write("android_merged_manifest=%s\n" % manifest)
    f.write("android_resource_apk=%s\n" % apk)
    if os.path.isdir(assets):
        f.write("android_merged_assets=%s\n" % assets)
    f.write("android_custom_package=net.lormelix.notiarch\n")

src = os.path.join(base, "src", "main", "java")
copy = os.path.join(target, "src")
# NOTIARCH_EXCLUDED names another list, for trying a set of files before they join the build.
excluded = os.environ.get("NOTIARCH_EXCLUDED") or os.path.join(base, "build", "excluded.txt")
patterns = [l.split("#")[0].strip() for l in open(excluded)]
patterns = [p for p in patterns if p]
shutil.rmtree(copy, ignore_errors=True)
for root, _, files in os.walk(src):
    for name in files:
        rel = os.path.relpath(os.path.join(root, name), src)
        if any(fnmatch.fnmatchcase(rel, p) for p in patterns):
            continue
        os.makedirs(os.path.join(copy, os.path.dirname(rel)), exist_ok=True)
        shutil.copy2(os.path.join(src, rel), os.path.join(copy, rel))
