#!/usr/bin/env python3
"""Build step run by Maven before compiling (generate-sources).

- target/src-main: the sources the build compiles, as links: src/main/java less pending.txt, stubs/,
  and the R classes that aapt makes.
- each AAR that Maven copied to target/aars: classes.jar and libs/*.jar unpacked onto the class path
  (target/classes; androidx.test ones onto target/test-classes), res/ copied with the edits Debian's
  aapt needs.
- one aapt call: res.R, every library's R class, and target/app.ap_ for Robolectric.
"""
import os, re, shutil, subprocess, sys, zipfile

root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(root, "target")
framework = "/usr/share/android-framework-res/framework-res.apk"
# Packages besides res whose R class the code imports.
R_PACKAGES = ["app", "app.core", "app.flip", "app.resources", "app.theme", "app.ui", "app.ui.core", "app.ui.tag",
              "appcore", "com.flipboard.flip_compose", "core", "design", "flipboard.app", "flipboard.core", "main",
              "ni", "palette", "resources", "uicore"]


def link_tree(src, dst, skip=()):
    for dirpath, _, files in os.walk(src):
        for name in files:
            if not name.endswith((".kt", ".java")):
                continue
            path = os.path.join(dirpath, name)
            rel = os.path.relpath(path, src)
            if rel in skip:
                continue
            out = os.path.join(dst, rel)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            os.symlink(path, out)


def unpack_jar(data, dest):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for info in z.infolist():
            if info.filename.endswith(".class") and not info.filename.startswith("META-INF/versions/"):
                z.extract(info, dest)
            elif info.filename.startswith("META-INF/") and info.filename.endswith((".kotlin_module", ".version")):
                z.extract(info, dest)


def unshade(data):
    """The class file with the embeddable compiler's relocated IntelliJ names put back, since
    kotlin-maven-plugin runs the unshaded compiler."""
    out, pos = bytearray(data[:10]), 10
    count = int.from_bytes(data[8:10], "big")
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            length = int.from_bytes(data[pos + 1:pos + 3], "big")
            text = data[pos + 3:pos + 3 + length].replace(b"org/jetbrains/kotlin/com/intellij/", b"com/intellij/")
            text = text.replace(b"org.jetbrains.kotlin.com.intellij.", b"com.intellij.")
            out += bytes([1]) + len(text).to_bytes(2, "big") + text
            pos += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5,
                    19: 3, 20: 3}[tag]
            out += data[pos:pos + size]
            pos += size
        # long and double constants take two slots of the pool
        i += 2 if tag in (5, 6) else 1
    return bytes(out) + data[pos:]


def compose_plugin(jar, dest):
    if os.path.exists(dest):
        return
    with zipfile.ZipFile(jar) as z, zipfile.ZipFile(dest, "w", zipfile.ZIP_DEFLATED) as out:
        for info in z.infolist():
            data = z.read(info)
            out.writestr(info.filename, unshade(data) if info.filename.endswith(".class") else data)


def fix_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>', '', text)
    text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    text = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', text)
    text = re.sub(r'<dimen name="([^"]+)">([0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def copy_res(src, dst):
    for folder in os.listdir(src):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 31:
            continue
        for name in os.listdir(os.path.join(src, folder)):
            data = open(os.path.join(src, folder, name), "rb").read()
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                if folder.startswith("values"):
                    text = fix_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                data = text.encode("utf-8")
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            open(os.path.join(dst, folder, name), "wb").write(data)


def patch_r(path):
    text = open(path).read()
    text = text.replace("public static final class", "public static class")
    m = re.search(r"(public static final int\[\] ColorStateListItem\s*=\s*\{)([^}]*)\}", text)
    if m and "ColorStateListItem_android_lStar" not in text:
        ids = [int(x.strip(), 16) for x in m.group(2).split(",") if x.strip()]
        lstar = 0x01010647
        at = sum(1 for i in ids if i < lstar)
        ids.insert(at, lstar)
        text = text[:m.start(2)] + ", ".join("0x%08x" % i for i in ids) + text[m.end(2):]

        def shift(f):
            value = int(f.group(2))
            return f.group(1) + str(value + 1 if value >= at else value) + ";"
        text = re.sub(r"(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);", shift, text)
        text = text.replace("public static final int ColorStateListItem_android_color",
                            "public static final int ColorStateListItem_android_lStar = %d;\n"
                            "        public static final int ColorStateListItem_android_color" % at, 1)
    open(path, "w").write(text)


def main():
    src_main = os.path.join(target, "src-main")
    shutil.rmtree(src_main, ignore_errors=True)
    os.makedirs(src_main)
    pending = set()
    pending_file = os.path.join(root, "pending.txt")
    if os.path.exists(pending_file):
        pending = {l.strip() for l in open(pending_file) if l.strip()}
    link_tree(os.path.join(root, "src/main/java"), src_main, pending)
    if os.path.isdir(os.path.join(root, "stubs")):
        link_tree(os.path.join(root, "stubs"), src_main)

    compose_plugin(sys.argv[1], os.path.join(target, "compose-plugin.jar"))
    classes = os.path.join(target, "classes")
    test_classes = os.path.join(target, "test-classes")
    res_dirs, packages = [], []
    aars = [(os.path.join(target, d), dest) for d, dest in (("aars", classes), ("aars-test", test_classes))]
    for aar_dir, dest in aars:
      for name in sorted(os.listdir(aar_dir)) if os.path.isdir(aar_dir) else []:
        if not name.endswith(".aar"):
            continue
        with zipfile.ZipFile(os.path.join(aar_dir, name)) as z:
            names = z.namelist()
            stamp = os.path.join(target, "aar-unpacked", name)
            if not os.path.exists(stamp):
                for entry in names:
                    if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                        unpack_jar(z.read(entry), dest)
                os.makedirs(os.path.dirname(stamp), exist_ok=True)
                open(stamp, "w").close()
            if dest == test_classes:
                continue
            manifest = z.read("AndroidManifest.xml").decode("utf-8")
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            if any(n.startswith("res/") and not n.endswith("/") for n in names):
                res = os.path.join(target, "aar-res", name[:-4])
                if not os.path.isdir(res):
                    tmp = os.path.join(target, "aar-tmp", name[:-4])
                    shutil.rmtree(tmp, ignore_errors=True)
                    for entry in names:
                        if entry.startswith("res/") and not entry.endswith("/"):
                            z.extract(entry, tmp)
                    copy_res(os.path.join(tmp, "res"), res)
                    shutil.rmtree(tmp)
                res_dirs.append(res)
                packages.append(package)

    gen = os.path.join(target, "gen-r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    extra = sorted(set(packages + R_PACKAGES) - {"res"})
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(root, "src/main/AndroidManifest.xml"),
           "-I", framework, "--custom-package", "res", "-J", gen, "-F", os.path.join(target, "app.ap_"),
           "-S", os.path.join(root, "src/main/res")]
    for r in res_dirs:
        cmd += ["-S", r]
    cmd += ["--extra-packages", ":".join(extra)]
    subprocess.run(cmd, check=True)
    for dirpath, _, files in os.walk(gen):
        for f in files:
            patch_r(os.path.join(dirpath, f))
    link_tree(gen, src_main)

    config = os.path.join(test_classes, "com/android/tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(root, "src/main/AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % os.path.join(target, "app.ap_"))
        f.write("android_custom_package=res\n")


if __name__ == "__main__":
    main()
