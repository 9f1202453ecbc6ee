import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (generate-sources): makes the AARs that target/aar/{main,test}.txt list usable without the Android
 * Gradle plugin. Each AAR is unpacked to target/aar/{main,test}/<g.a.v>/, its classes go into target/classes or
 * target/test-classes, Debian's aapt links src/main/res with the main AARs' res into target/app.ap_ and
 * target/generated-sources/r (R for the app), and each AAR package with an R.txt gets its own R from aapt's ids.
 * Usage: java tools/AndroidBuild.java <build dir> <basedir> <framework-res.apk> <local repository>
 */
public class AndroidBuild {
    static Path build, base, frameworkRes, repo;

    public static void main(String[] args) throws Exception {
        build = Paths.get(args[0]);
        base = Paths.get(args[1]);
        frameworkRes = Paths.get(args[2]);
        repo = Paths.get(args[3]);
        linkSources();
        Path aarDir = build.resolve("aar");
        List<Path> mainRes = new ArrayList<>();
        List<Path> mainAars = new ArrayList<>();
        for (String set : List.of("main", "test")) {
            Path list = aarDir.resolve(set + ".txt");
            String text = Files.exists(list) ? Files.readString(list).trim() : "";
            Path stamp = aarDir.resolve(set + ".stamp");
            boolean fresh = !(Files.exists(stamp) && Files.readString(stamp).equals(text));
            Path classes = build.resolve(set.equals("main") ? "classes" : "test-classes");
            Files.createDirectories(classes);
            Set<String> copied = new HashSet<>();
            for (String entry : text.isEmpty() ? new String[0] : text.split(File.pathSeparator)) {
                Path aar = Paths.get(entry);
                Path out = aarDir.resolve(set).resolve(coordinates(aar));
                if (fresh) {
                    deleteTree(out);
                    unzip(aar, out);
                    List<Path> jars = new ArrayList<>();
                    if (Files.exists(out.resolve("classes.jar"))) jars.add(out.resolve("classes.jar"));
                    if (Files.isDirectory(out.resolve("libs")))
                        try (Stream<Path> s = Files.list(out.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add); }
                    for (Path jar : jars) copyClasses(jar, classes, copied);
                    patchResources(out.resolve("res"));
                }
                if (set.equals("main")) {
                    mainAars.add(out);
                    if (Files.isDirectory(out.resolve("res"))) mainRes.add(out.resolve("res"));
                }
            }
            Files.writeString(stamp, text);
        }
        aapt(mainRes);
        writeLibraryRs(mainAars);
    }

    /** Links each source of src/main/java that left-out.txt does not name, and of stubs/, into target/generated-sources/app. */
    static void linkSources() throws IOException {
        Set<String> leftOut = new HashSet<>();
        for (String line : Files.readAllLines(base.resolve("left-out.txt"))) {
            String path = line.trim().split("\\s+", 2)[0];
            if (!path.isEmpty() && !path.startsWith("#")) leftOut.add(path);
        }
        Path out = build.resolve("generated-sources/app");
        deleteTree(out);
        for (Path src : List.of(base.resolve("src/main/java"), base.resolve("stubs"))) {
            if (!Files.isDirectory(src)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(src)) { files = s.filter(p -> p.toString().endsWith(".kt") || p.toString().endsWith(".java")).collect(Collectors.toList()); }
            for (Path f : files) {
                if (leftOut.contains(base.relativize(f).toString())) continue;
                Path link = out.resolve(src.relativize(f));
                Files.createDirectories(link.getParent());
                Files.createSymbolicLink(link, f.toAbsolutePath());
            }
        }
    }

    /** repo/g/r/o/u/p/artifact/version/artifact-version.aar gives g.r.o.u.p.artifact.version. */
    static String coordinates(Path aar) {
        Path rel = aar.startsWith(repo) ? repo.relativize(aar) : aar.getFileName();
        List<String> parts = new ArrayList<>();
        for (Path p : rel) parts.add(p.toString());
        return parts.size() > 3 ? String.join(".", parts.subList(0, parts.size() - 1)) : aar.getFileName().toString();
    }

    static void unzip(Path zip, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                Path target = out.resolve(e.getName()).normalize();
                if (!target.startsWith(out)) continue;
                if (e.isDirectory()) { Files.createDirectories(target); continue; }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void copyClasses(Path jar, Path classes, Set<String> copied) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                String name = e.getName();
                if (e.isDirectory() || name.equals("META-INF/MANIFEST.MF") || name.endsWith("module-info.class")) continue;
                Path target = classes.resolve(name).normalize();
                if (!target.startsWith(classes)) continue;
                Files.createDirectories(target.getParent());
                if (name.startsWith("META-INF/services/")) {
                    byte[] data = in.readAllBytes();
                    Files.write(target, (new String(data, StandardCharsets.UTF_8).trim() + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                } else if (copied.add(name)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                } else if (name.endsWith(".kotlin_module")) {
                    System.err.println("AndroidBuild: duplicate " + name + " in " + jar);
                }
            }
        }
    }

    /** aapt v1 rejects <id name=".."/> and framework attributes newer than its framework-res: patch the unpacked copy. */
    static void patchResources(Path res) throws Exception {
        if (!Files.isDirectory(res)) return;
        Set<String> known = frameworkAttrs();
        Pattern attr = Pattern.compile("\\s*<attr name=\"android:(\\w+)\"[^>]*/>|\\s*<item name=\"android:(\\w+)\"[^>]*>[^<]*</item>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) { files = s.filter(p -> p.toString().endsWith(".xml") && p.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList()); }
        for (Path f : files) {
            String text = Files.readString(f);
            String patched = text.replaceAll("<id name=", "<item type=\"id\" name=");
            Matcher m = attr.matcher(patched);
            StringBuilder sb = new StringBuilder();
            while (m.find()) {
                String name = m.group(1) != null ? m.group(1) : m.group(2);
                m.appendReplacement(sb, known.contains(name) ? Matcher.quoteReplacement(m.group()) : "");
            }
            m.appendTail(sb);
            if (!sb.toString().equals(text)) Files.writeString(f, sb.toString());
        }
    }

    static Set<String> frameworkAttrs;

    static Set<String> frameworkAttrs() throws Exception {
        if (frameworkAttrs != null) return frameworkAttrs;
        Path cache = build.resolve("aar/framework-attrs.txt");
        if (!Files.exists(cache)) {
            Process p = new ProcessBuilder("aapt", "dump", "resources", frameworkRes.toString()).redirectErrorStream(true).start();
            Set<String> names = new TreeSet<>();
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+)").matcher(new String(p.getInputStream().readAllBytes()));
            while (m.find()) names.add(m.group(1));
            if (p.waitFor() != 0) throw new IllegalStateException("aapt dump failed");
            Files.createDirectories(cache.getParent());
            Files.write(cache, names);
        }
        return frameworkAttrs = new HashSet<>(Files.readAllLines(cache));
    }

    static void aapt(List<Path> aarRes) throws Exception {
        Path gen = build.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", frameworkRes.toString(),
            "-J", gen.toString(), "-F", build.resolve("app.ap_").toString(), "--output-text-symbols", build.toString()));
        if (Files.isDirectory(base.resolve("src/main/res"))) cmd.addAll(List.of("-S", base.resolve("src/main/res").toString()));
        for (Path r : aarRes) cmd.addAll(List.of("-S", r.toString()));
        if (Files.isDirectory(base.resolve("src/main/assets"))) cmd.addAll(List.of("-A", base.resolve("src/main/assets").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
    }

    /** One R per AAR package that has an R.txt, holding that AAR's names with the ids aapt assigned. */
    static void writeLibraryRs(List<Path> aars) throws Exception {
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(build.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4 && p[0].equals("int")) ids.put(p[1] + "/" + p[2], p[3]);
        }
        String appPackage = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        Map<String, Map<String, Map<String, String>>> byPackage = new TreeMap<>();
        for (Path aar : aars) {
            Path rtxt = aar.resolve("R.txt");
            if (!Files.exists(rtxt) || !Files.exists(aar.resolve("AndroidManifest.xml"))) continue;
            String pkg = manifestPackage(aar.resolve("AndroidManifest.xml"));
            if (pkg == null || pkg.equals(appPackage)) continue;
            Map<String, Map<String, String>> types = byPackage.computeIfAbsent(pkg, k -> new TreeMap<>());
            List<String> lines = Files.readAllLines(rtxt);
            Map<String, List<String>> arrays = new HashMap<>();
            Map<String, List<String>> children = new LinkedHashMap<>();
            for (String line : lines) {
                String[] p = line.split(" ", 4);
                if (p.length == 4 && p[0].equals("int[]")) {
                    arrays.put(p[2], Arrays.stream(p[3].replaceAll("[{}\\s]", "").split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList()));
                    children.putIfAbsent(p[2], new ArrayList<>());
                }
            }
            for (String line : lines) {
                String[] p = line.split(" ", 4);
                if (p.length < 4 || p[0].equals("int[]")) continue;
                if (p[1].equals("styleable")) {
                    String parent = null;
                    for (String a : arrays.keySet()) if (p[2].startsWith(a + "_") && (parent == null || a.length() > parent.length())) parent = a;
                    if (parent != null) children.get(parent).add(p[2].substring(parent.length() + 1) + "=" + p[3]);
                } else {
                    String id = ids.get(p[1] + "/" + p[2]);
                    if (id != null) types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], id);
                }
            }
            Map<String, String> styleable = types.computeIfAbsent("styleable", k -> new TreeMap<>());
            for (Map.Entry<String, List<String>> s : children.entrySet()) {
                List<String> original = arrays.get(s.getKey());
                List<long[]> attrs = new ArrayList<>();
                List<String> names = new ArrayList<>();
                for (String child : s.getValue()) {
                    String name = child.substring(0, child.indexOf('=')); int index = Integer.parseInt(child.substring(child.indexOf('=') + 1));
                    String id = name.startsWith("android_") ? (index < original.size() ? original.get(index) : null) : ids.get("attr/" + name);
                    if (id == null) continue;
                    attrs.add(new long[] {Long.decode(id), names.size()});
                    names.add(name);
                }
                attrs.sort(Comparator.comparingLong(a -> a[0]));
                StringBuilder array = new StringBuilder("{ ");
                for (int i = 0; i < attrs.size(); i++) {
                    array.append(i > 0 ? ", " : "").append(String.format("0x%08x", attrs.get(i)[0]));
                    styleable.put(s.getKey() + "_" + names.get((int) attrs.get(i)[1]), String.valueOf(i));
                }
                styleable.put("[]" + s.getKey(), array.append(" }").toString());
            }
        }
        for (Map.Entry<String, Map<String, Map<String, String>>> pkg : byPackage.entrySet()) {
            StringBuilder src = new StringBuilder("/* Written by tools/AndroidBuild.java from the AAR's R.txt and aapt's ids. */\npackage ")
                .append(pkg.getKey()).append(";\n\npublic final class R {\n");
            for (Map.Entry<String, Map<String, String>> type : pkg.getValue().entrySet()) {
                if (type.getValue().isEmpty()) continue;
                src.append("    public static final class ").append(type.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : type.getValue().entrySet()) {
                    boolean array = f.getKey().startsWith("[]");
                    src.append("        public static final int").append(array ? "[] " : " ").append(array ? f.getKey().substring(2) : f.getKey())
                        .append(" = ").append(f.getValue()).append(";\n");
                }
                src.append("    }\n");
            }
            Path out = build.resolve("generated-sources/r").resolve(pkg.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.append("}\n").toString());
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return m.find() ? m.group(1) : null;
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) { for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p); }
    }
}
