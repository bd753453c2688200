#!/usr/bin/env python3
"""Build step (run by Maven at generate-sources): unpacks the AARs in target/aars onto the class
path, compiles the app's and the libraries' resources with Debian's aapt and writes the
Robolectric test config that points at them."""
import glob, os, re, shutil, subprocess, zipfile

T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
classes, res_root, r_dir = f"{T}/classes", f"{T}/aar-res", f"{T}/generated-sources/r"
for d in (res_root, r_dir):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(r_dir)


def unzip_jar(data):
    path = f"{T}/tmp.jar"
    with open(path, "wb") as f:
        f.write(data)
    with zipfile.ZipFile(path) as jar:
        for name in jar.namelist():
            if name.endswith(".class") or name.endswith(".kotlin_module"):
                jar.extract(name, classes)
    os.remove(path)


def clean_values(text):
    text = re.sub(r'\s*<item name="android:lStar"[^>]*>[^<]*</item>', "", text)
    text = re.sub(r'\s*<attr name="(android:)?lStar"[^>]*/>', "", text)
    text = re.sub(r'\s*<attr name="(android:)?lStar"[^>]*>.*?</attr>', "", text, flags=re.S)
    return re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)


packages, res_dirs = [], []
for aar in sorted(glob.glob(f"{T}/aars/*.aar")):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        for entry in names:
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                unzip_jar(z.read(entry))
        package = re.search(rb'package="([^"]+)"', z.read("AndroidManifest.xml")).group(1).decode()
        res = [e for e in names if e.startswith("res/") and not e.endswith("/")]
        if not res:
            continue
        out = f"{res_root}/{name}"
        for entry in res:
            folder = entry.split("/")[1]
            if any(int(v) >= 30 for v in re.findall(r"-v(\d+)", folder)):
                continue
            target = os.path.join(out, entry[len("res/"):])
            os.makedirs(os.path.dirname(target), exist_ok=True)
            data = z.read(entry)
            if folder.startswith("values") and entry.endswith(".xml"):
                data = clean_values(data.decode()).encode()
            with open(target, "wb") as f:
                f.write(data)
        res_dirs.append(out)
        if package != "com.quaderia.wifisniffer" and package not in packages:
            packages.append(package)

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
       "-S", "src/main/res"]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["-I", FRAMEWORK, "-J", r_dir, "-F", f"{T}/app.ap_", "--extra-packages", ":".join(packages),
        "--output-text-symbols", T]
subprocess.run(cmd, check=True)
# The app's own R.java (src/main/java) keeps its ids; res/values/public.xml pins them in the table.
os.remove(f"{r_dir}/com/quaderia/wifisniffer/R.java")

config = f"{T}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(f"{config}/test_config.properties", "w") as f:
    f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
            f"android_resource_apk={os.path.abspath(T + '/app.ap_')}\n"
            "android_custom_package=com.quaderia.wifisniffer\n")
