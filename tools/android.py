#!/usr/bin/env python3
"""Android build step, run by Maven at generate-sources (see pom.xml).

Unpacks the AARs that Maven copied into target/aar and puts their classes in target/classes,
compiles the app's resources and every library's with Debian's aapt into target/resources.ap_
(the R classes in target/gen), merges the assets, and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
MAIN = os.path.join(ROOT, "src", "main")
CAP = os.path.join(ROOT, "node_modules", "@capacitor", "android", "capacitor", "src", "main")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = 0x01010647  # android:lStar (API 31), unknown to the API 29 framework that aapt links against


def unzip(path, dest):
    with zipfile.ZipFile(path) as z:
        z.extractall(dest)


def unpack():
    """Each AAR: its classes into target/classes; returns its res folder and manifest package."""
    libs = []
    for aar in sorted(glob.glob(os.path.join(T, "aar", "*.aar"))):
        d = os.path.join(T, "aar-x", os.path.basename(aar)[:-4])
        shutil.rmtree(d, ignore_errors=True)
        unzip(aar, d)
        for jar in glob.glob(os.path.join(d, "classes.jar")) + glob.glob(os.path.join(d, "libs", "*.jar")):
            unzip(jar, os.path.join(T, "classes"))
        res = os.path.join(d, "res")
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        if os.path.isdir(res) and os.listdir(res):
            for values in glob.glob(os.path.join(res, "values*", "*.xml")):
                xml = open(values, encoding="utf-8").read()
                fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
                fixed = re.sub(r'<attr name="android:lStar"\s*/>', "", fixed)
                if fixed != xml:
                    open(values, "w", encoding="utf-8").write(fixed)
            libs.append((res, pkg))
    return libs


def merge_assets():
    assets = os.path.join(T, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(CAP, "assets"), assets)
    shutil.copytree(os.path.join(MAIN, "assets"), assets, dirs_exist_ok=True)
    return assets


def put_back_lstar(gen):
    """Puts android:lStar back into each generated ColorStateListItem styleable, in id order."""
    for path in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        src = open(path, encoding="utf-8").read()
        m = re.search(r"(int\[\] ColorStateListItem = \{)([^}]*)(\})", src)
        if not m:
            continue
        ids = [int(x, 16) for x in re.findall(r"0x[0-9a-fA-F]+", m.group(2))]
        at = sum(1 for i in ids if i < LSTAR)
        ids.insert(at, LSTAR)
        src = src[:m.start(2)] + ", ".join("0x%08x" % i for i in ids) + src[m.end(2):]
        src = re.sub(r"(ColorStateListItem_\w+ = )(\d+);",
                     lambda f: f.group(1) + str(int(f.group(2)) + (int(f.group(2)) >= at)) + ";", src)
        src = src.replace("ColorStateListItem_alpha =",
                          "ColorStateListItem_android_lStar = %d;\n        public static final int ColorStateListItem_alpha =" % at, 1)
        open(path, "w", encoding="utf-8").write(src)


def main():
    libs = unpack()
    assets = merge_assets()
    gen = os.path.join(T, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(MAIN, "AndroidManifest.xml")
    apk = os.path.join(T, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-I", FRAMEWORK,
           "-S", os.path.join(MAIN, "res"), "-S", os.path.join(CAP, "res")]
    for res, _ in libs:
        cmd += ["-S", res]
    cmd += ["-A", assets, "-J", gen, "--min-sdk-version", "23", "-F", apk,
            "--extra-packages", ":".join([pkg for _, pkg in libs] + ["com.getcapacitor.android"])]
    subprocess.run(cmd, check=True)
    # The app keeps its committed R.java, whose ids public.xml pins.
    os.remove(os.path.join(gen, "tech", "evnotor", "zandomboka", "R.java"))
    put_back_lstar(gen)
    props = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(props, exist_ok=True)
    with open(os.path.join(props, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n"
                "android_custom_package=tech.evnotor.zandomboka\n" % (apk, manifest, assets))


if __name__ == "__main__":
    main()
