#!/usr/bin/env python3
"""Dev-time tool: rewrites left-out.txt so that the build compiles every file of src/main/java that can compile.

It keeps the lines whose reason starts with "§3" (kept out for good: a library copy, compiler output, or a second
copy of a class; WORK.md §3), "rewrite:" (compiler output that holds the only copy of its logic, kept out until it
is written as Kotlin source) or "missing:" (compiler output of a function nobody has written yet), empties the rest
of the list, then runs `mvn compile` again and again, each time leaving out the files that the compiler reported,
with the first reason it gave, until the build passes. At the end it runs the check below.

The check (alone: `--check`, on the classes of the last `mvn compile`/`mvn test-compile`) names, in every §3b,
rewrite: and missing: line, the function that the Java file duplicates, read from the file itself
(`§3b <kind> of Facade.function (compiler output)`), and looks that function up in target/classes. A §3b line whose
function is not compiled becomes `rewrite: <kind> of Facade.function — the only copy of its logic (function not
written yet)` where the file holds logic, else `missing: <kind> of Facade.function — … not written yet`; such a line
goes back to §3b once the function is compiled. Lines it cannot name keep their text and are printed.
`--unreached` reads `../shared/reach -l` on stdin and names each compiled file that the running app does not reach
and that the README's "Compiled files that the running app does not reach, and why" does not name, and each file named
there that is reached now.
Usage: python3 tools/left_out.py [extra mvn args]  |  python3 tools/left_out.py --check
       ../shared/reach -l | python3 tools/left_out.py --unreached
"""
import collections, os, re, struct, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
APP = os.path.abspath("target/generated-sources/app") + "/"
ERROR = re.compile(r"^\[ERROR\] " + re.escape(APP) + r"(\S+?\.(?:kt|java))(?::\[\d+,\d+\]|: \(\d+, \d+\)) (.*)$", re.M)
SRC, CLASSES = "src/main/java/", "target/classes/"
KEEP = ("§3", "rewrite:", "missing:")


def load():
    entries = {}
    for line in open("left-out.txt", encoding="utf-8"):
        parts = line.strip().split(None, 1)
        if parts and not parts[0].startswith("#"):
            entries[parts[0]] = parts[1] if len(parts) > 1 else ""
    return entries


def save(entries):
    with open("left-out.txt", "w", encoding="utf-8") as f:
        for path in sorted(entries):
            f.write(f"{path}  {entries[path]}\n")


def reason(messages):
    names = []
    for msg in messages:
        m = re.search(r"Unresolved reference:? '?([\w$]+)'?|package ([\w.]+) does not exist|symbol:\s+\w+ ([\w$]+)", msg)
        if m:
            names.append(next(g for g in m.groups() if g))
    names = list(dict.fromkeys(names))
    if names:
        return "unresolved: " + ", ".join(names[:6]) + (" …" if len(names) > 6 else "")
    return re.sub(r"\s+", " ", messages[0])[:140]


# ---- which function a §3b file duplicates, read from its source ----

FLAGS = re.compile(r"(?:updateChangedFlags|\bd_2\s*\.\s*e0|ChangedFlags\s*\.\s*of)\s*\(")
CALL = re.compile(r"((?:[A-Za-z_$][\w$]*\s*\.\s*)*)([A-Za-z_$][\w$]*)\s*\(")
NOT_FUNCTIONS = {"if", "for", "while", "switch", "return", "new", "catch", "synchronized", "super", "this"}


def strip_comments(s):
    return re.sub(r"//[^\n]*|/\*.*?\*/", "", s, flags=re.S)


def balanced(s, i, open_="(", close=")"):
    """Index just past the bracket that closes the one at s[i]."""
    depth = 0
    for j in range(i, len(s)):
        if s[j] == open_:
            depth += 1
        elif s[j] == close:
            depth -= 1
            if depth == 0:
                return j + 1
    return len(s)


def method_body(src, name):
    m = re.search(r"\b" + name + r"\s*\([^;{]*?\)\s*(?:throws[^{]*)?\{", src)
    return src[m.end() - 1:balanced(src, m.end() - 1, "{", "}")] if m else ""


def calls(text):
    """(qualifier, method, argument text) of every call in text."""
    for m in CALL.finditer(text):
        q, name = re.sub(r"\s+", "", m.group(1)).rstrip("."), m.group(2)
        if name in NOT_FUNCTIONS or text[:m.start()].rstrip().endswith("new"):
            continue
        yield q, name, text[m.end() - 1:balanced(text, m.end() - 1)]


def function_name(name):
    name = re.sub(r"^access\$", "", name)
    return re.sub(r"\$(?:default|suspendImpl)$", "", name)


def type_of(src, var):
    """The declared type of a field, parameter or local named var."""
    for m in re.finditer(r"([A-Za-z_][\w.$]*)(?:<[^<>;()]*>)?\s+" + re.escape(var) + r"\s*[;=,)]", src):
        if m.group(1) not in ("return", "final", "new", "else", "case", "throw"):
            return m.group(1)
    return None


LIBRARY = re.compile(r"^(?:androidx|android|kotlin|kotlinx|java|javax|com\.google|org)\.")
OBFUSCATED = re.compile(r"^(?:[A-Za-z]\w{0,2}\.)?[a-zA-Z]\w*_\d+$")


def owner(src, qualifier):
    """The class that a call's qualifier names (a static class, or the type of the field or local): its simple
    name, or its qualified name for a library class (an R8-renamed `j0.o_2`, or one imported from a library)."""
    parts = [p for p in qualifier.split(".") if p and p != "this"]
    if len(parts) == 1 and (parts[0][0].islower() or parts[0].startswith("$")):
        parts = (type_of(src, parts[0]) or "").split(".")
    parts = [p for p in parts if p]
    if not parts:
        return None
    qualified = ".".join(parts)
    if OBFUSCATED.match(".".join(parts[-2:])):
        return ".".join(parts[-2:]) if len(parts) > 1 and len(parts[-2]) <= 3 else qualified
    classes = [p for p in parts if p[0].isupper()]
    if not classes:
        return None
    imported = re.search(r"^import\s+([\w.]+)\." + re.escape(classes[0]) + r"\s*;", src, re.M)
    if LIBRARY.match(qualified) or imported and LIBRARY.match(imported.group(1) + "."):
        return (imported.group(1) + "." if imported else "") + ".".join(parts[parts.index(classes[0]):])
    return classes[-1]


def is_library(name):
    """A Facade.function whose facade is package-qualified: a library's, not the project's."""
    return "." in name.rsplit(".", 1)[0]


def holds_logic(body):
    """Does a frame's invokeSuspend do more than store its result and call its function again?"""
    body = strip_comments(body)
    return bool(re.search(r"\b(?:if|switch|for|while|try)\b", body)) or len(list(calls(body))) > 1


def kind_of(src, old):
    head = strip_comments(src)
    decl = re.search(r"\b(?:class|interface)\s+\w+[^{]*\{", head)
    decl = decl.group(0) if decl else ""
    if re.search(r"\bextends\s+(?:[\w.]*\.)?(?:ContinuationImpl|X4\.c_2)\b|\bextends\s+c_2\b", decl):
        return "Java continuation frame"
    if re.search(r"\bextends\s+(?:[\w.]*\.)?(?:SuspendLambda|i_2)\b", decl) or re.search(r"\bSuspendLambda\b", decl):
        return "Java SuspendLambda class"
    if re.search(r"static final (?:[\w.]*\.)?(?:ComposableLambda|a_2)\s+\w+", head) and "abstract" in decl:
        return "Java ComposableSingletons holder"
    if re.search(r"static final int\[\]\s+\$(?:SwitchMap|EnumSwitchMapping)\$", head):
        return "WhenMappings"
    if re.search(r"\bimplements\b[^{]*\b(?:Function[23]|e5\.(?:e_2|f))\b", decl):
        if FLAGS.search(method_body(head, "invoke")):
            return "Java Compose restart lambda"
        return "Java Compose content lambda"
    if re.search(r"\bimplements\b[^{]*\b(?:Function[01]|e5\.(?:a_2|c_2))\b", decl):
        return "R8-merged lambda class" if re.search(r"switch\s*\(\s*(?:this\.)?\w+\s*\)", head) else "Java lambda class"
    for word, kind in (("SAM adapter", "Java SAM adapter"), ("DisposableEffectResult", "Java DisposableEffectResult"),
                       ("data class", "Java form of a Kotlin data class"), ("Java form of a Kotlin class", "Java form of a Kotlin class")):
        if word in old:
            return kind
    return None


def enclosing(path, src, pos):
    """Facade.function around position pos of a source file."""
    stem = os.path.basename(path).rsplit(".", 1)[0]
    if path.endswith(".java"):
        heads = [m for m in re.finditer(r"[\w$>\]]\s+([a-zA-Z_$][\w$]*)\s*\([^;{()]*(?:\([^()]*\)[^;{()]*)*\)\s*(?:throws[^{;]*)?\{", src)
                 if m.start() < pos and m.group(1) not in NOT_FUNCTIONS]
        return (stem, heads[-1].group(1)) if heads else (stem, None)
    jvm = re.search(r'@file:JvmName\("(\w+)"\)', src)
    facade = jvm.group(1) if jvm else stem + "Kt"
    funs = [m for m in re.finditer(r"\bfun\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+?\.)?([\w$]+)\s*\(", src) if m.start() < pos]
    if not funs:
        return facade, None
    at = funs[-1].start()
    for m in re.finditer(r"\b(?:class|object|interface)\s+(\w+)[^{\n]*(?:\n[^{\n]*){0,4}?\{", src):
        if m.start() < at < balanced(src, m.end() - 1, "{", "}"):
            facade = m.group(1) if m.group(1) != "Companion" else facade
    return facade, funs[-1].group(1)


class Sources:
    def __init__(self, left):
        self.left, self.text, self.raw, self.cache, self.from_code = left, {}, {}, {}, set()
        for dp, _, fs in os.walk(SRC):
            for f in fs:
                if f.endswith((".kt", ".java")):
                    p = os.path.join(dp, f)
                    self.raw[p] = open(p, encoding="utf-8", errors="replace").read()
                    self.text[p] = strip_comments(self.raw[p])
        self.project = {os.path.basename(p).rsplit(".", 1)[0] for p in self.text} | {
            n for s in self.text.values() for n in re.findall(r"\b(?:class|object|interface)\s+(\w+)", s)}

    def documented(self, path, old):
        """The Kotlin functions whose doc comment names the class of path as its Java form ("/** Name kind 0: …",
        "(Name, every kind)", "compiler output is Name"): the source form written for it. Looked for in the .kt files
        that the old reason names, then in the file's package, and anywhere if no other source file has that name."""
        name, found = os.path.basename(path).rsplit(".", 1)[0], []
        hint = set(re.findall(r"\b(\w+\.kt)\b", old))
        unique = sum(os.path.basename(p).rsplit(".", 1)[0] == name for p in self.raw) == 1
        n = re.escape(name)
        heading = re.compile(r"^\s*(?:\*\s*)?" + n + r"\b[^:.\n*]*[:.]")
        mention = re.compile(r"\(" + n + r"\b[^()]*\)|compiler output is [^.]*\b" + n + r"\b")
        for wanted in (lambda p: os.path.basename(p) in hint,
                       lambda p: unique or os.path.dirname(p) == os.path.dirname(path)):
            for p, s in self.raw.items():
                if not p.endswith(".kt") or p == path or name not in s or not wanted(p):
                    continue
                for m in re.finditer(r"/\*\*((?:(?!\*/).)*)\*/\s*(?:@[\w.]+(?:\([^()]*\))?\s*)*"
                                     r"(?:(?:private|internal|public|suspend|inline|override)\s+)*"
                                     r"(fun|val|var)\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+?\.)?([\w$]+)\s*[(:=]", s, re.S):
                    if heading.search(m.group(1)) or m.group(2) == "fun" and mention.search(m.group(1)):
                        found.append(f"{enclosing(p, s, m.start(3))[0]}.{function_name(m.group(3))}")
                # or a function named after it (ConnectionStarter -> fun RemoteSessionController.connectionStarter)
                m = re.search(r"\bfun\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+?\.)?(" + name[:1].lower() + re.escape(name[1:]) + r")\s*\(", s)
                if m and os.path.dirname(p) == os.path.dirname(path):
                    found.append(f"{enclosing(p, s, m.start(1))[0]}.{m.group(1)}")
            if found:
                break
        return list(dict.fromkeys(found))

    def users(self, path, depth=0):
        """The functions whose code names the class of path (creates the lambda, reads the holder's field)."""
        name = os.path.basename(path).rsplit(".", 1)[0]
        # a creation (new Name(…) in Java, Name(…) in Kotlin) or a static read (Name.field), not a mere type
        pattern, found = re.compile(r"(?<![\w$.])" + re.escape(name) + r"\b(?=\s*[(.])(?!\s*\.\s*class\b)"), []
        fqn = os.path.relpath(path, SRC).rsplit(".", 1)[0].replace("/", ".")
        for p, s in self.text.items():
            if p == path or name not in s:
                continue
            if os.path.dirname(p) != os.path.dirname(path) and not re.search(
                    re.escape(fqn) + r"\b|^import\s+" + re.escape(fqn.rsplit(".", 1)[0]) + r"\.\*", s, re.M):
                continue  # another class of the same name
            for m in pattern.finditer(s):
                if re.search(r"\b(?:import|package)\s+[\w.]*$", s[:m.start()].rsplit("\n", 1)[-1]):
                    continue
                if p in self.left and self.left[p].startswith(KEEP) and depth < 3:
                    found += self.attribute(p, self.left[p], depth + 1)[1]
                    break
                facade, fun = enclosing(p, s, m.start())
                if fun and fun not in ("invoke", "invokeSuspend", "create", facade, name):
                    found.append(f"{facade}.{function_name(fun)}")
        return list(dict.fromkeys(found))

    def named_in(self, old):
        """The functions that a free-text reason names: "Facade.function", or "f, g in File.kt"."""
        text = re.sub(r"\{[^{}]*\}", "", old)
        names = [f"{c}.{f}" for c, f in re.findall(r"(?<![\w.])([A-Z]\w*)\.([A-Za-z_]\w*)\b", text)
                 if not re.match(r"(?:kt|java)$", f) and (c in self.project or c.endswith("Kt"))]
        for funs, file in re.findall(r"\b((?:[a-z]\w*, )*[a-z]\w*(?: and [a-z]\w*)?) in (\w+)\.kt\b", text):
            for p, s in self.text.items():
                if os.path.basename(p) == file + ".kt":
                    for fun in re.split(r", | and ", funs):
                        if any(n.endswith("." + fun) for n in names):
                            continue
                        m = re.search(r"\bfun\s+(?:<[^>]*>\s*)?(?:[\w.<>?, ]+?\.)?" + fun + r"\s*\(", s)
                        if m:
                            names.append(f"{enclosing(p, s, m.end())[0]}.{fun}")
        return list(dict.fromkeys(names))

    def attribute(self, path, old, depth=0):
        """(kind, [Facade.function …]) for a §3b file, or (kind, []) where it cannot be read off the file."""
        if path in self.cache:
            return self.cache[path]
        self.cache[path] = (None, [])
        src = self.text.get(path, "")
        if path.endswith(".java"):
            kind, names = kind_of(src, old), []
        else:
            kind, names = "Kotlin copy of a SuspendLambda" if "SuspendLambda" in old else None, []
        if kind == "Java continuation frame":
            body = method_body(src, "invokeSuspend")
            m = re.search(r"return\s+(?:\([\w.]+\)\s*)?((?:[\w$]+\s*\.\s*)*)([\w$]+)\s*\(", body)
            if m:
                cls = owner(src, re.sub(r"\s+", "", m.group(1)).rstrip("."))
                if cls:
                    names = [f"{cls}.{function_name(m.group(2))}"]
        elif kind == "Java Compose restart lambda":
            body = method_body(src, "invoke")
            flag_vars = re.findall(r"([\w$]+)\s*=\s*(?:[\w.]+\.)?(?:updateChangedFlags|e0|of)\s*\(", body)
            for q, name, args in calls(body):
                cls = owner(src, q) if q else None
                if cls and not is_library(f"{cls}.{name}") and name not in ("e0", "updateChangedFlags", "of") and (
                        FLAGS.search(args) or any(re.search(r"\b" + re.escape(v) + r"\b", args) for v in flag_vars)):
                    names.append(f"{cls}.{function_name(name)}")
        if names:
            self.from_code.add(path)
        if kind and kind.startswith("Java form of a Kotlin"):
            m = re.search(r"\bclass ((?:[a-z]\w*\.)*)([A-Z]\w*)", old)
            names = [m.group(2)] if m else []  # the Kotlin class itself
        elif kind and not names and kind != "Java continuation frame":
            normal = NORMAL.match(old)  # named before (by this tool or by hand): kept
            names = normal.group(2).split(", ") if normal else (
                self.documented(path, old) + self.named_in(old) or self.users(path, depth))
        result = (kind, list(dict.fromkeys(names)))
        self.cache[path] = result
        return result


# ---- what target/classes holds ----

def class_info(path):
    """(this class, super class, [(method name, descriptor, is static)]) of a class file."""
    d = open(path, "rb").read()
    n = struct.unpack(">H", d[8:10])[0]
    cp, i, k = [None] * n, 10, 1
    while k < n:
        t = d[i]
        if t == 1:
            ln = struct.unpack(">H", d[i + 1:i + 3])[0]
            cp[k] = d[i + 3:i + 3 + ln].decode("utf8", "replace")
            i += 3 + ln
        elif t == 7:
            cp[k] = ("class", struct.unpack(">H", d[i + 1:i + 3])[0])
            i += 3
        elif t in (3, 4, 9, 10, 11, 12, 17, 18):
            i += 5
        elif t in (5, 6):
            i += 9
            k += 1
        elif t in (8, 16, 19, 20):
            i += 3
        elif t == 15:
            i += 4
        else:
            return None
        k += 1
    name = lambda idx: cp[cp[idx][1]] if idx and isinstance(cp[idx], tuple) else None
    this, sup = name(struct.unpack(">H", d[i + 2:i + 4])[0]), name(struct.unpack(">H", d[i + 4:i + 6])[0])
    i += 6
    i += 2 + 2 * struct.unpack(">H", d[i:i + 2])[0]
    methods = []
    for what in ("fields", "methods"):
        c = struct.unpack(">H", d[i:i + 2])[0]
        i += 2
        for _ in range(c):
            flags, nm, desc, ac = struct.unpack(">HHHH", d[i:i + 8])
            i += 8
            for _ in range(ac):
                i += 6 + struct.unpack(">I", d[i + 2:i + 6])[0]
            # fields too (a private Kotlin property has no getter), their descriptors start without "("
            methods.append((cp[nm], cp[desc], bool(flags & 8)))
    return this, sup, methods


class Compiled:
    def __init__(self):
        packages = {os.path.relpath(dp, SRC) for dp, _, fs in os.walk(SRC) if any(f.endswith((".kt", ".java")) for f in fs)}
        self.classes, self.by_simple, self.static_by_name = {}, collections.defaultdict(list), collections.defaultdict(list)
        for pkg in packages:
            d = os.path.join(CLASSES, pkg) if pkg != "." else CLASSES
            if not os.path.isdir(d):
                continue
            for f in os.listdir(d):
                if f.endswith(".class"):
                    info = class_info(os.path.join(d, f))
                    if not info or not info[0]:
                        continue
                    this, sup, methods = info
                    self.classes[this] = (sup, methods)
                    self.by_simple[this.rsplit("/", 1)[-1].rsplit("$", 1)[-1]].append(this)
                    for mn, desc, static in methods:
                        if static:
                            self.static_by_name[mn].append(desc)

    @staticmethod
    def same(method, fun):
        return method == fun or method.startswith((fun + "-", fun + "$")) and not method.endswith("$lambda")

    def candidates(self, facade, path=None, src=""):
        """The compiled classes that facade may name: for a name read off the code of path, only those in its
        package, in a package that it imports or spells out (a top-level Kotlin function `f` in X.kt is XKt.f, and a
        Java caller may spell that facade X); else any class of that simple name."""
        variants = [facade, facade + "Kt"] + ([facade[:-2]] if facade.endswith("Kt") else [])
        if path is None:
            return [c for v in variants for c in self.by_simple.get(v, ())]
        packages = [os.path.relpath(os.path.dirname(path), SRC)]
        packages += re.findall(r"^import\s+([\w.]+)\.(?:" + re.escape(facade) + r"|\*)\s*;", src, re.M)
        packages += re.findall(r"(?<![\w.])((?:[a-z_]\w*\.)+)" + re.escape(facade) + r"\b", src)
        packages = [p.strip(".").replace(".", "/") for p in packages]
        return [f"{p}/{v}" for p in dict.fromkeys(packages) for v in variants if f"{p}/{v}" in self.classes]

    def has(self, name, path=None, src=""):
        """Is Facade.function (a method, a Kotlin property, or an extension function on Facade) compiled? A name
        without a dot is a class."""
        if "." not in name:
            return name in self.by_simple
        facade, fun = name.rsplit(".", 1)
        getter = "get" + fun[:1].upper() + fun[1:]
        for cls in self.candidates(facade, path, src):
            for c in (cls, cls + "$Companion"):
                seen = set()
                while c in self.classes and c not in seen:
                    seen.add(c)
                    for mn, desc, _ in self.classes[c][1]:
                        if desc.startswith("(") and (self.same(mn, fun) or mn == getter) or mn == fun:
                            return True
                    c = self.classes[c][0]
            # an extension function: a static fun(Facade, …) in a file facade
            if any(desc.startswith(f"(L{cls};") for mn, descs in self.static_by_name.items() if self.same(mn, fun)
                   for desc in descs):
                return True
        return False


BOILERPLATE = re.compile(r"compiler output.*|kotlinc generates it|in the build|that function is .*|updateChangedFlags|"
                         r"composableLambdaInstance|(?:in )?\w+\.kt|(?:kinds?|modes?) [\d-]+|function not written yet.*|"
                         r"[\w.]+(?:, [\w.]+)*")


def notes(old):
    """What a reason says beyond its kind and function (its parenthesised notes), to keep in the new form."""
    if NORMAL.match(old) and not old.startswith("§3b"):
        parts = old.split(" — ", 1)[1].split("; ")[1:]
    else:
        parts = [p.strip() for par in re.findall(r"\(([^()]*)\)", old) for p in par.split(";")]
    return [p for p in parts if p and not BOILERPLATE.fullmatch(p)]


NORMAL = re.compile(r"^(?:§3b|rewrite:|missing:) ([\w /-]+?) of ([\w$.]+(?:, [\w$.]+)*)(?: \(compiler output[^()]*\)| — .*)$")
COMPOSE = ("Java Compose restart lambda", "Java Compose content lambda", "Java ComposableSingletons holder")


def check(entries, verbose=True):
    """Names each §3b/rewrite:/missing: line's function and moves the line by whether that function is compiled."""
    sources, compiled, unnamed, moved = Sources(entries), Compiled(), [], collections.Counter()
    for path, old in sorted(entries.items()):
        if not old.startswith(("§3b", "rewrite:", "missing:")):
            continue
        if " — calls " in old and not NORMAL.match(old):
            old = "§3b " + old.split(None, 1)[1].rsplit(" — calls ", 1)[0]  # an unnamed line, as it was
        elif old.startswith("rewrite:") and not NORMAL.match(old):
            continue  # a hand-written rewrite: line
        kind, names = sources.attribute(path, old)
        normal = NORMAL.match(old)
        if normal and (not kind or not names):
            kind, names = kind or normal.group(1), names or normal.group(2).split(", ")
        if kind and not names:
            names = sources.named_in(old)
        if not kind or not names:
            # unnamed: it still may not stand while a project function that its code calls is not compiled
            absent = [n for n in project_calls(path, sources) if not compiled.has(n, path, sources.text[path])]
            before = entries[path].split(None, 1)[0]
            entries[path] = f"missing: {old.split(None, 1)[1]} — calls {', '.join(absent)}, not written yet" if absent else old
            if entries[path].split(None, 1)[0] != before:
                moved[f"{before} -> {entries[path].split(None, 1)[0]} (unnamed)"] += 1
            unnamed.append(f"{path}  {entries[path]}")
            continue
        context = (path, sources.text[path]) if path in sources.from_code else (None, "")
        missing = [n for n in names if not is_library(n) and not compiled.has(n, *context)]
        if missing and normal and normal.group(2).split(", ") != names and all(map(compiled.has, normal.group(2).split(", "))):
            # named by hand after a class that the code calls by another name (PeerSession = RemoteSession)
            names, missing = normal.group(2).split(", "), []
        of = ", ".join(names)
        note = "".join(f"; {n}" for n in notes(old)
                       if not old.startswith("§3b") or not any("." in x and x in n for x in names))
        if all(map(is_library, names)):
            new = f"§3b {kind} of {of} (compiler output of a library function{note})"
        elif not missing:
            new = f"§3b {kind} of {of} (compiler output{note})"
        else:
            part = f" ({', '.join(missing)})" if len(missing) < len(names) else ""
            logic = src_logic(sources.text.get(path, ""), kind)
            if kind in COMPOSE:
                new = f"missing: {kind} of {of} — the composable is not written yet{part}{note}"
            elif logic:
                new = f"rewrite: {kind} of {of} — the only copy of its logic (function not written yet{part}){note}"
            else:
                new = f"missing: {kind} of {of} — the function is not written yet{part}{note}"
        if new.split(None, 1)[0] != old.split(None, 1)[0]:
            moved[f"{old.split(None, 1)[0]} -> {new.split(None, 1)[0]}"] += 1
        entries[path] = new
    if verbose and unnamed:
        print(f"{len(unnamed)} lines whose function could not be read off the file (text kept; name it by hand as "
              "'§3b <kind> of Facade.function (compiler output)'):")
        print("\n".join("  " + u for u in unnamed))
    for k, v in sorted(moved.items()):
        print(f"{v} lines moved {k}")
    counts = collections.Counter(r.split(None, 1)[0] for r in entries.values())
    print("left out: " + ", ".join(f"{v} {k}" for k, v in sorted(counts.items())))
    return entries


JAVA_LANG = {"String", "Integer", "Long", "Float", "Double", "Boolean", "Math", "System", "Object", "Character", "Thread",
             "Arrays", "Collections", "Objects", "Byte", "Short", "StringBuilder", "Class", "Enum", "Unit", "Intrinsics"}


def project_calls(path, sources):
    """The project functions (Facade.function) that a Java file calls statically: the class is in the file's
    package or imported from a package of src/main/java (an import from elsewhere is a library or an alias)."""
    src = sources.text.get(path, "")
    if not path.endswith(".java"):
        return []
    imports = dict((n, p) for p, n in re.findall(r"^import\s+([\w.]+)\.(\w+)\s*;", src, re.M))
    found = []
    for q, name, _ in calls(src):
        parts = q.split(".")
        if len(parts) != 1 or not parts[0][:1].isupper() or parts[0] in JAVA_LANG or OBFUSCATED.match(parts[0]):
            continue
        pkg = imports.get(parts[0])
        if pkg and not os.path.isdir(SRC + pkg.replace(".", "/")) and (not name[:1].isupper() or parts[0].endswith("Kt")):
            continue  # an alias of a library class (a @Composable, capitalised, is the project's all the same)
        if name in ("values", "valueOf"):
            name = "<class>"
        if not pkg and type_of(src, parts[0]) is None and parts[0] not in sources.project and not parts[0].endswith("Kt"):
            continue
        found.append(parts[0] if name == "<class>" else f"{parts[0]}.{function_name(name)}")
    return list(dict.fromkeys(found))


def src_logic(src, kind):
    if kind == "Java continuation frame":
        return holds_logic(method_body(strip_comments(src), "invokeSuspend"))
    return True


def unreached():
    """Compares the unreached files (reach -l on stdin) with those the README's section names, by path without suffix."""
    text = open("README.md", encoding="utf-8").read()
    start = text.find("## Compiled files that the running app does not reach")
    section = text[start:].split("\n## ", 1)[0] if start >= 0 else ""
    named = set()
    for folder, names in re.findall(r"`([\w/]+)/(\{[\w.,]+\}|[\w.]+)`", section):
        for name in names.strip("{}").split(","):
            named.add(f"{folder}/{re.sub(r'[.](kt|java)$', '', name)}")
    files = [l.split(": ", 1)[1].strip()[len(SRC):] for l in sys.stdin if l.startswith("not reached: ")]
    stems = {re.sub(r"[.](kt|java)$", "", f) for f in files}
    unnamed = [f for f in files if re.sub(r"[.](kt|java)$", "", f) not in named]
    stale = sorted(n for n in named - stems if any(os.path.isfile(SRC + n + e) for e in (".kt", ".java")))
    print(f"{len(files)} unreached files, {len(unnamed)} not named in the README")
    for line in ["  not named: " + f for f in unnamed] + ["  named but reached now: " + n for n in stale]:
        print(line)
    return 1 if unnamed else 0


def main():
    if sys.argv[1:] == ["--unreached"]:
        return unreached()
    if sys.argv[1:] == ["--check"]:
        if not os.path.isdir(CLASSES + "com"):
            print("no compiled classes: run mvn test-compile first")
            return 1
        save(check(load()))
        return 0
    entries = {p: r for p, r in load().items() if r.startswith(KEEP)}
    save(entries)
    for attempt in range(60):
        # the first build starts clean, so that no class file of a removed source makes a file look as if it compiled
        goals = ["clean", "compile"] if attempt == 0 else ["compile"]
        run = subprocess.run(["mvn", "-B", "-Dstyle.color=never", *sys.argv[1:], *goals], capture_output=True, text=True)
        errors = collections.defaultdict(list)
        for m in ERROR.finditer(run.stdout):
            errors["src/main/java/" + m.group(1)].append(m.group(2))
        print(f"mvn compile: exit {run.returncode}, {len(errors)} files with errors, {len(entries)} left out", flush=True)
        if run.returncode == 0:
            save(check(entries))
            return 0
        if not errors:
            print(run.stdout[-4000:])
            return 1
        for path, messages in errors.items():
            entries[path] = reason(messages)
        save(entries)
    return 1


if __name__ == "__main__":
    sys.exit(main())
