"""Makes R and the compiled resources with Debian's aapt (v1), before the sources compile.

Writes <target>/AndroidManifest.xml (package = the application id), R.java for the app package, for
com.valvirix.sactin.lfskpuram and for every library package (all with the same ids) into
<target>/generated-sources/r, the resource apk <target>/resources.ap_, and Robolectric's test_config.properties.
"""
import glob, os, re, subprocess, sys

root, libs, target = sys.argv[1], sys.argv[2], sys.argv[3]
APP_PACKAGE, APPLICATION_ID = "com.valvirix.sactin", "com.valvirix.sactin.lfskpuram"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"

os.makedirs(target, exist_ok=True)
with open(os.path.join(root, "src/main/AndroidManifest.xml")) as f:
    manifest = f.read().replace('package="%s"' % APP_PACKAGE, 'package="%s"' % APPLICATION_ID, 1)
manifest_path = os.path.join(target, "AndroidManifest.xml")
with open(manifest_path, "w") as f:
    f.write(manifest)

packages, res_dirs = [APP_PACKAGE, APPLICATION_ID], [os.path.join(root, "src/main/res")]
for aar in sorted(glob.glob(os.path.join(libs, "target/aar/*"))):
    with open(os.path.join(aar, "AndroidManifest.xml")) as f:
        packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))
    if os.path.isdir(os.path.join(aar, "res")):
        res_dirs.append(os.path.join(aar, "res"))

r_dir = os.path.join(target, "generated-sources/r")
os.makedirs(r_dir, exist_ok=True)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", manifest_path, "-I", FRAMEWORK, "-J", r_dir, "-F", os.path.join(target, "resources.ap_"),
       "-A", os.path.join(root, "src/main/assets"), "--custom-package", APP_PACKAGE,
       "--extra-packages", ":".join(sorted(set(packages[1:]) - {APP_PACKAGE}))]
for d in res_dirs:
    cmd += ["-S", d]
if subprocess.call(cmd) != 0:
    sys.exit("aapt failed")

# android:lStar (API 31) is unknown to the API 29 framework aapt links against, so unpack.py dropped it from the
# ColorStateListItem styleable; androidx.core reads R.styleable.ColorStateListItem_android_lStar, so it is put back
# here with its framework id, for the API level Robolectric runs.
L_STAR = 0x01010647
for r_java in glob.glob(os.path.join(r_dir, "**/R.java"), recursive=True):
    with open(r_java) as f:
        text = f.read()
    array = re.search(r"int\[\] ColorStateListItem = \{\s*([^}]*)\}", text)
    if not array:
        continue
    ids = [int(x, 16) for x in re.findall(r"0x[0-9a-f]+", array.group(1))]
    at = sum(1 for x in ids if x < L_STAR)
    ids.insert(at, L_STAR)
    text = text.replace(array.group(0), "int[] ColorStateListItem = { %s }" % ", ".join("0x%08x" % x for x in ids))
    text = re.sub(r"(int ColorStateListItem_\w+ = )(\d+);",
                  lambda m: m.group(1) + str(int(m.group(2)) + (int(m.group(2)) >= at)) + ";", text)
    text = text.replace("public static final int[] ColorStateListItem",
                        "public static final int ColorStateListItem_android_lStar = %d;\n"
                        "        public static final int[] ColorStateListItem" % at)
    with open(r_java, "w") as f:
        f.write(text)

config = os.path.join(target, "test-classes/com/android/tools/test_config.properties")
os.makedirs(os.path.dirname(config), exist_ok=True)
with open(config, "w") as f:
    f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
            % (manifest_path, os.path.join(target, "resources.ap_"), APP_PACKAGE))
