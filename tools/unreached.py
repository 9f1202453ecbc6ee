#!/usr/bin/env python3
"""Dev-time tool: groups by package the compiled first-commit files that the running app does not reach, and says
where the names that each file declares are used (a rough check by name): nowhere else, only in files of left-out.txt, only in other
unreached files, or in the tests. Usage, after `mvn test-compile`: ../shared/reach -l | python3 tools/unreached.py
"""
import collections, os, re, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
files = [l.split(": ", 1)[1].strip() for l in sys.stdin if l.startswith("not reached: ")]
left = {l.split()[0] for l in open("left-out.txt", encoding="utf-8") if l.strip()}
unreached = set(files)
sources = {}
for root in ("src/main/java", "src/test"):
    for dp, _, fs in os.walk(root):
        for f in fs:
            if f.endswith((".kt", ".java")):
                p = os.path.join(dp, f)
                sources[p] = open(p, encoding="utf-8", errors="replace").read()


def used(path):
    names = {os.path.basename(path).rsplit(".", 1)[0]} | set(
        re.findall(r"\b(?:class|object|interface|typealias)\s+([A-Z]\w*)", sources[path]))
    word = re.compile(r"\b(?:" + "|".join(map(re.escape, names)) + r")\b")
    users = [p for p, s in sources.items() if p != path and word.search(s)]
    if not users:
        return "named nowhere else"
    if all(p in left for p in users):
        return "named only in left-out files"
    if all(p in unreached or p in left for p in users):
        return "named only in unreached or left-out files"
    if all(p.startswith("src/test") or p in unreached or p in left for p in users):
        return "named in tests"
    return ""


packages = collections.defaultdict(list)
for f in files:
    packages[os.path.dirname(f)[len("src/main/java/"):]].append(f)
print(f"{len(files)} compiled first-commit files that the app does not reach, in {len(packages)} packages")
for pkg in sorted(packages):
    print(f"\n{pkg or '(root)'} ({len(packages[pkg])})")
    for f in sorted(packages[pkg]):
        note = used(f)
        print(f"  {os.path.basename(f)}" + (f"  [{note}]" if note else ""))
