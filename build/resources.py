#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), after every AAR dependency is copied to target/aar.

- puts each AAR's classes.jar and libs/*.jar into target/classes (Maven puts no AAR on a class path);
- copies each AAR's res into target/aar-res with the forms Debian's aapt 1 can't read rewritten;
- merges src/main/assets and the AARs' assets into target/assets;
- zips the default web build src/main/web into target/assets/build.zip, under dist/;
- runs aapt: target/resources.apk and R.java for the app and every library package;
- writes com/android/tools/test_config.properties, through which Robolectric reads that APK.
Usage: resources.py FRAMEWORK_RES_APK [TARGET_DIR]
"""
import os, re, shutil, subprocess, sys, zipfile

top = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.abspath(sys.argv[2]) if len(sys.argv) > 2 else os.path.join(top, "target")
aars = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
res_out = os.path.join(target, "aar-res")
assets_out = os.path.join(target, "assets")
gen = os.path.join(target, "generated-sources", "r")
manifest = os.path.join(top, "src", "main", "AndroidManifest.xml")
# Packages whose R the app's code uses without an AAR of that name.
EXTRA = ["fr.obderia.nxnotification"]
MAX_API = 29  # framework-res.apk of Debian's android-framework-res


def normalise_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr\b[^>]*name="android:[^>]*>',
                  lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = re.sub(r'\s*<item name="android:lStar">[^<]*</item>', '', text)
    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)

    def dedupe(m):
        seen, out = set(), []
        for line in re.findall(r'<attr\b[^>]*?/>|<attr\b.*?</attr>|<!--.*?-->|\s+', m.group(2), re.S):
            name = re.search(r'name="([^"]+)"', line)
            if line.lstrip().startswith("<attr") and name:
                if name.group(1) in seen:
                    continue
                seen.add(name.group(1))
            out.append(line)
        return m.group(1) + "".join(out) + m.group(3)
    return re.sub(r'(<declare-styleable[^>]*[^/]>)(.*?)(</declare-styleable>)', dedupe, text, flags=re.S)


def normalise_xml(text):
    text = text.replace("@id/", "@+id/")
    return re.sub(r'\s+android:lStar="[^"]*"', '', text)


def add_lstar(path):
    """Puts android:lStar (API 31, unknown to aapt's framework-res) back into ColorStateListItem,
    whose index core's ColorStateListInflaterCompat reads."""
    with open(path, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r'ColorStateListItem = \{\s*0x010101a5, 0x0101031f, (0x7f\w+), (0x7f\w+)\s*\}', text)
    if not m:
        return
    text = text.replace(m.group(0), "ColorStateListItem = {\n            0x010101a5, 0x0101031f, "
                        "0x01010647, %s, %s\n        }" % m.groups())
    text = text.replace("ColorStateListItem_alpha = 2;", "ColorStateListItem_alpha = 3;")
    text = text.replace("ColorStateListItem_lStar = 3;", "ColorStateListItem_lStar = 4;\n"
                        "        public static final int ColorStateListItem_android_lStar = 2;")
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)


def copy_res(src, dst):
    for folder in sorted(os.listdir(src)):
        api = re.search(r'-v(\d+)$', folder)
        if api and int(api.group(1)) > MAX_API:
            continue
        os.makedirs(os.path.join(dst, folder), exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            s, d = os.path.join(src, folder, name), os.path.join(dst, folder, name)
            if not name.endswith(".xml"):
                shutil.copyfile(s, d)
                continue
            with open(s, encoding="utf-8") as f:
                text = f.read()
            text = normalise_values(text) if folder.startswith("values") else normalise_xml(text)
            with open(d, "w", encoding="utf-8") as f:
                f.write(text)


def copy_tree(src, dst):
    for root, _, files in os.walk(src):
        for name in files:
            rel = os.path.relpath(os.path.join(root, name), src)
            os.makedirs(os.path.dirname(os.path.join(dst, rel)), exist_ok=True)
            shutil.copyfile(os.path.join(root, name), os.path.join(dst, rel))


def zip_web(src, dst):
    """build.zip as SinImoUtils.extract reads it: all under dist/."""
    with zipfile.ZipFile(dst, "w", zipfile.ZIP_DEFLATED) as z:
        for root, dirs, files in os.walk(src):
            dirs.sort()
            folder = ("dist/" + os.path.relpath(root, src).replace(os.sep, "/") + "/").replace("/./", "/")
            z.writestr(folder, "")
            for name in sorted(files):
                z.write(os.path.join(root, name), folder + name)


def main(framework):
    for d in (res_out, assets_out, gen):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = list(EXTRA), [os.path.join(top, "src", "main", "res")]
    if os.path.isdir(os.path.join(top, "src", "main", "assets")):
        copy_tree(os.path.join(top, "src", "main", "assets"), assets_out)
    for aar in sorted(a[:-4] for a in os.listdir(aars) if a.endswith(".aar")):
        base = os.path.join(aars, aar)
        with zipfile.ZipFile(base + ".aar") as z:
            z.extractall(base)
        jars = [os.path.join(base, "classes.jar")]
        if os.path.isdir(os.path.join(base, "libs")):
            jars += [os.path.join(base, "libs", j) for j in os.listdir(os.path.join(base, "libs"))]
        for jar in filter(os.path.isfile, jars):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/") or n.endswith(
                    (".kotlin_module", ".version")) or n.startswith("META-INF/services/")])
        with open(os.path.join(base, "AndroidManifest.xml"), encoding="utf-8") as f:
            pkg = re.search(r'package="([^"]+)"', f.read()).group(1)
        if pkg not in packages and pkg != "fr.obderia.sinimo":
            packages.append(pkg)
        if os.path.isdir(os.path.join(base, "res")) and os.listdir(os.path.join(base, "res")):
            copy_res(os.path.join(base, "res"), os.path.join(res_out, aar))
            res_dirs.append(os.path.join(res_out, aar))
        if os.path.isdir(os.path.join(base, "assets")):
            copy_tree(os.path.join(base, "assets"), assets_out)
    if os.path.isdir(os.path.join(top, "src", "main", "web")):
        zip_web(os.path.join(top, "src", "main", "web"), os.path.join(assets_out, "build.zip"))
    apk = os.path.join(target, "resources.apk")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", framework, "-J", gen, "-F", apk, "-A", assets_out,
           "--extra-packages", ":".join(packages)]
    for d in res_dirs:
        cmd += ["-S", d]
    subprocess.run(cmd, check=True)
    for root, _, files in os.walk(gen):
        if "R.java" in files:
            add_lstar(os.path.join(root, "R.java"))
    config = os.path.join(classes, "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=fr.obderia.sinimo\n" % (manifest, apk, assets_out))


if __name__ == "__main__":
    main(sys.argv[1])
