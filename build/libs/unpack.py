"""Unpacks the AARs that maven-dependency-plugin copied into <target>/aars.

Each AAR's classes (classes.jar and libs/*.jar) go into <target>/classes, so that this module's output is the
libraries' class path. Its AndroidManifest.xml and res/ go into <target>/aar/<name>/, with res/ rewritten into what
Debian's aapt (v1, framework API 29) accepts. Also relocates the Kotlin Android Extensions compiler plugin's
references back to com.intellij, the packages of the kotlin-compiler that kotlin-maven-plugin runs.
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
os.makedirs(classes, exist_ok=True)


def merge_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            name = entry.filename
            if entry.is_dir() or name.startswith("META-INF/") and not name.endswith(".kotlin_module") \
                    or name.endswith("module-info.class"):
                continue
            path = os.path.join(classes, name)
            if not os.path.exists(path):
                os.makedirs(os.path.dirname(path), exist_ok=True)
                with open(path, "wb") as out:
                    out.write(jar.read(name))


# Resource forms aapt v1 rejects, and what each becomes.
DROP_DIRS = re.compile(r"-v3[1-9]|-v[4-9]\d|night-v8")


def dedupe_styleable(match):
    seen, lines = set(), []
    for line in match.group(0).split("\n"):
        attr = re.search(r'<attr name="([^"]+)"', line)
        if attr and attr.group(1) in seen and line.strip().endswith("/>"):
            continue
        seen.add(attr.group(1) if attr else None)
        lines.append(line)
    return "\n".join(lines)


def fix_values(text, macros):
    text = re.sub(r"<macro\b[^>]*>.*?</macro>", "", text, flags=re.S)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r"<declare-styleable\b.*?</declare-styleable>", dedupe_styleable, text, flags=re.S)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">[^<]*</id>', r'<item type="id" name="\1"/>', text)
    fractions = dict(re.findall(r'<dimen name="([^"]+)">([^<]*%)</dimen>', text))
    text = re.sub(r'<dimen name="[^"]+">[^<]*%</dimen>', "", text)
    text = re.sub(r"@dimen/([\w.]+)", lambda m: fractions.get(m.group(1), m.group(0)), text)
    text = re.sub(r'<item name="android:lStar"[^>]*>[^<]*</item>', "", text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', "", text)
    return text


def fix_xml(text, macros):
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = text.replace('"@id/', '"@+id/')
    return re.sub(r'\s(android|app):lStar="[^"]*"', "", text)


for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    out = os.path.join(target, "aar", name)
    shutil.rmtree(out, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        macros = {}
        for entry in z.namelist():
            if entry.startswith("res/values") and entry.endswith(".xml"):
                for key, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', z.read(entry).decode("utf-8")):
                    macros[key] = value.strip()
        for entry in z.namelist():
            if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                merge_jar(z.read(entry))
            elif entry == "AndroidManifest.xml" or entry.startswith("res/") and not entry.endswith("/"):
                if entry.startswith("res/") and DROP_DIRS.search(entry.split("/")[1]):
                    continue
                path = os.path.join(out, entry)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                data = z.read(entry)
                if entry.endswith(".xml"):
                    text = data.decode("utf-8")
                    text = fix_values(text, macros) if entry.startswith("res/values") else fix_xml(text, macros)
                    data = text.encode("utf-8")
                with open(path, "wb") as f:
                    f.write(data)

tools = os.path.join(target, "tools")
rules = os.path.join(target, "jarjar-rules.txt")
with open(rules, "w") as f:
    f.write("rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1\n")
plugin = glob.glob(os.path.join(tools, "kotlin-android-extensions-*.jar"))[0]
cp = os.pathsep.join(p for p in glob.glob(os.path.join(tools, "*.jar")) if p != plugin)
subprocess.check_call(["java", "-cp", cp, "org.pantsbuild.jarjar.Main", "process", rules, plugin,
                       os.path.join(target, "kotlin-android-extensions.jar")])
