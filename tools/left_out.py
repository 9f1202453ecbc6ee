#!/usr/bin/env python3
"""Dev-time tool: rewrites left-out.txt so that the build compiles every file of src/main/java that can compile.

It keeps the lines whose reason starts with "§3" (kept out for good: a library copy, compiler output, or a second
copy of a class; WORK.md §3) or "rewrite:" (compiler output that holds the only copy of its logic, kept out until it
is written as Kotlin source), empties the rest of the list, then runs `mvn compile` again and again, each time
leaving out the files that the compiler reported, with the first reason it gave, until the build passes.
Usage: python3 tools/left_out.py [extra mvn args]
"""
import collections, os, re, subprocess, sys

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), ".."))
APP = os.path.abspath("target/generated-sources/app") + "/"
ERROR = re.compile(r"^\[ERROR\] " + re.escape(APP) + r"(\S+?\.(?:kt|java))(?::\[\d+,\d+\]|: \(\d+, \d+\)) (.*)$", re.M)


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


def main():
    entries = {p: r for p, r in load().items() if r.startswith(("§3", "rewrite:"))}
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
