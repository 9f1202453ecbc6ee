import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

/**
 * Dev-time tool: resolves the Android closure of tools/android-deps.txt the way Gradle would and writes it
 * into pom.xml between "<!-- BEGIN aar-lock" and "<!-- END aar-lock" as one dependency per artifact with
 * all transitive dependencies excluded (Maven cannot follow androidx POMs itself).
 * Usage: java tools/AarLock.java [localRepo]
 */
public class AarLock {
    static Path repo;
    static final Map<String, Element> poms = new HashMap<>();

    record Pom(String packaging, List<String[]> deps, Map<String, String> managed) {}

    public static void main(String[] args) throws Exception {
        repo = Paths.get(args.length > 0 ? args[0] : System.getProperty("user.home") + "/.m2/repository");
        Path base = Paths.get("").toAbsolutePath();
        Path pomFile = base.resolve("pom.xml");
        String pomText = Files.readString(pomFile);
        int begin = pomText.indexOf("<!-- BEGIN aar-lock"), end = pomText.indexOf("<!-- END aar-lock");
        Set<String> declaredOutside = new HashSet<>();
        Matcher m = Pattern.compile("<groupId>([^<]+)</groupId>\\s*<artifactId>([^<]+)</artifactId>")
            .matcher(pomText.substring(0, begin) + pomText.substring(end));
        while (m.find()) declaredOutside.add(m.group(1) + ":" + m.group(2));

        List<String[]> roots = new ArrayList<>();
        for (String line : Files.readAllLines(base.resolve("tools/android-deps.txt"))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] p = line.split("\\s+");
            String[] c = p[0].split(":");
            roots.add(new String[] {c[0] + ":" + c[1], c[2], p.length > 1 ? p[1] : "main"});
        }
        Map<String, String> selected = new TreeMap<>();
        for (String[] r : roots) bump(selected, r[0], r[1]);
        Map<String, Pom> model = new HashMap<>();
        Map<String, String> scope = new TreeMap<>();
        Set<String> replaced = new HashSet<>();
        boolean changed = true;
        while (changed) {
            changed = false;
            fetch(selected);
            scope.clear();
            replaced.clear();
            for (String pass : List.of("main", "test")) {
                Deque<String> queue = new ArrayDeque<>();
                for (String[] r : roots) if (r[2].equals(pass)) queue.add(r[0]);
                while (!queue.isEmpty()) {
                    String ga = queue.poll();
                    if (declaredOutside.contains(ga) || scope.containsKey(ga)) continue;
                    scope.put(ga, pass);
                    String gav = ga + ":" + selected.get(ga);
                    if (unavailable.contains(gav)) continue;
                    Pom pom = model.computeIfAbsent(gav, AarLock::load);
                    for (String[] d : pom.deps) {
                        String dga = d[0] + ":" + d[1];
                        if (d[1].equals(ga.split(":")[1] + "-android") || d[1].equals(ga.split(":")[1] + "-jvm")) replaced.add(ga);
                        if (bump(selected, dga, d[2])) changed = true;
                        queue.add(dga);
                    }
                }
            }
            // androidx dependencyManagement acts as a constraint on what is already in the graph
            for (String ga : new ArrayList<>(scope.keySet())) {
                Pom pom = model.get(ga + ":" + selected.get(ga));
                if (pom == null || !ga.startsWith("androidx.")) continue;
                for (Map.Entry<String, String> e : pom.managed.entrySet())
                    if (scope.containsKey(e.getKey()) && bump(selected, e.getKey(), e.getValue())) changed = true;
            }
            // a KMP root module and its -android/-jvm artifact are one component: they share the highest version
            for (String ga : new ArrayList<>(selected.keySet()))
                for (String suffix : List.of("-android", "-jvm"))
                    if (ga.endsWith(suffix)) {
                        String root = ga.substring(0, ga.length() - suffix.length());
                        if (selected.containsKey(root) && (bump(selected, root, selected.get(ga)) | bump(selected, ga, selected.get(root)))) changed = true;
                    }
            // kotlin-stdlib-jdk7/8 follow kotlin-stdlib
            String std = selected.get("org.jetbrains.kotlin:kotlin-stdlib");
            for (String j : List.of("org.jetbrains.kotlin:kotlin-stdlib-jdk7", "org.jetbrains.kotlin:kotlin-stdlib-jdk8"))
                if (std != null && selected.containsKey(j) && !selected.get(j).equals(std)) { selected.put(j, std); changed = true; }
        }
        for (String ga : scope.keySet())
            if (unavailable.contains(ga + ":" + selected.get(ga))) throw new IllegalStateException("not served: " + ga + ":" + selected.get(ga));
        StringBuilder out = new StringBuilder("<!-- BEGIN aar-lock: written by java tools/AarLock.java from tools/android-deps.txt -->\n");
        int aars = 0, jars = 0;
        for (Map.Entry<String, String> e : scope.entrySet()) {
            String ga = e.getKey();
            if (replaced.contains(ga)) continue;
            String[] c = ga.split(":");
            String v = selected.get(ga);
            Pom pom = model.get(ga + ":" + v);
            boolean aar = "aar".equals(pom.packaging);
            if (aar) aars++; else jars++;
            out.append("    <dependency><groupId>").append(c[0]).append("</groupId><artifactId>").append(c[1])
                .append("</artifactId><version>").append(v).append("</version>")
                .append(aar ? "<type>aar</type>" : "")
                .append(e.getValue().equals("test") ? "<scope>test</scope>" : "")
                .append("<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>\n");
        }
        out.append("    ");
        String nl = pomText.substring(0, begin) + out + pomText.substring(end);
        Files.writeString(pomFile, nl);
        System.out.println("aar-lock: " + aars + " AARs + " + jars + " jars");
    }

    static boolean bump(Map<String, String> selected, String ga, String v) {
        String old = selected.get(ga);
        if (old == null || compare(v, old) > 0) { selected.put(ga, v); return true; }
        return false;
    }

    static int compare(String a, String b) {
        String[] x = a.split("[.\\-]"), y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "", q = i < y.length ? y[i] : "";
            if (p.equals(q)) continue;
            boolean pn = p.matches("\\d+"), qn = q.matches("\\d+");
            if (pn && qn) return Long.compare(Long.parseLong(p), Long.parseLong(q));
            if (p.isEmpty()) return qn ? -1 : 1; // 1.0 < 1.0.1, 1.0 > 1.0-alpha
            if (q.isEmpty()) return pn ? 1 : -1;
            if (pn != qn) return pn ? 1 : -1;
            return p.compareTo(q);
        }
        return 0;
    }

    static Path pomPath(String g, String a, String v) {
        return repo.resolve(g.replace('.', '/')).resolve(a).resolve(v).resolve(a + "-" + v + ".pom");
    }

    static final Set<String> unavailable = new HashSet<>();

    /**
     * Fetches every missing POM (and its parents) with one mvn run: a reactor of one module per artifact, so that a
     * version Central lacks fails its own module alone. Such versions are remembered in {@link #unavailable}.
     */
    static void fetch(Map<String, String> selected) throws Exception {
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> e : selected.entrySet()) {
            String[] c = e.getKey().split(":");
            String gav = e.getKey() + ":" + e.getValue();
            if (!unavailable.contains(gav) && !Files.exists(pomPath(c[0], c[1], e.getValue()))) missing.add(gav);
        }
        if (missing.isEmpty()) return;
        Path dir = Files.createTempDirectory("aarlock");
        StringBuilder modules = new StringBuilder();
        for (int i = 0; i < missing.size(); i++) {
            String[] c = missing.get(i).split(":");
            Files.createDirectories(dir.resolve("m" + i));
            Files.writeString(dir.resolve("m" + i + "/pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>"
                + "<artifactId>m" + i + "</artifactId><version>1</version><packaging>pom</packaging><dependencies><dependency><groupId>"
                + c[0] + "</groupId><artifactId>" + c[1] + "</artifactId><version>" + c[2] + "</version><type>pom</type>"
                + "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                + "</dependencies></project>");
            modules.append("<module>m").append(i).append("</module>");
        }
        Files.writeString(dir.resolve("pom.xml"), "<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId>"
            + "<artifactId>x</artifactId><version>1</version><packaging>pom</packaging><modules>" + modules + "</modules></project>");
        new ProcessBuilder("mvn", "-q", "-B", "-T4", "-fae", "-Dstyle.color=never", "-Dmaven.repo.local=" + repo, "dependency:resolve")
            .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
        for (String gav : missing) {
            String[] c = gav.split(":");
            if (!Files.exists(pomPath(c[0], c[1], c[2]))) unavailable.add(gav);
        }
    }

    static Element xml(Path file) {
        return poms.computeIfAbsent(file.toString(), k -> {
            try {
                if (!Files.exists(file)) {
                    String[] parts = repo.relativize(file).toString().split("/");
                    int n = parts.length;
                    String g = String.join(".", Arrays.copyOf(parts, n - 3));
                    Map<String, String> one = new HashMap<>();
                    one.put(g + ":" + parts[n - 3], parts[n - 2]);
                    fetch(one);
                }
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()).getDocumentElement();
            } catch (Exception e) { throw new RuntimeException(file.toString(), e); }
        });
    }

    static Element child(Element e, String name) {
        if (e == null) return null;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c && c.getTagName().equals(name)) return c;
        return null;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent().trim();
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        if (e == null) return out;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element c && c.getTagName().equals(name)) out.add(c);
        return out;
    }

    static Pom load(String gav) {
        String[] c = gav.split(":");
        List<Element> chain = new ArrayList<>();
        Element pom = xml(pomPath(c[0], c[1], c[2]));
        for (Element e = pom; e != null; ) {
            chain.add(e);
            Element parent = child(e, "parent");
            e = parent == null ? null : xml(pomPath(text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version")));
        }
        Map<String, String> props = new HashMap<>();
        props.put("project.version", c[2]);
        props.put("project.groupId", c[0]);
        Map<String, String> managed = new HashMap<>();
        for (int i = chain.size() - 1; i >= 0; i--) {
            Element props2 = child(chain.get(i), "properties");
            if (props2 != null)
                for (Node n = props2.getFirstChild(); n != null; n = n.getNextSibling())
                    if (n instanceof Element p) props.put(p.getTagName(), p.getTextContent().trim());
        }
        for (int i = chain.size() - 1; i >= 0; i--)
            for (Element d : children(child(child(chain.get(i), "dependencyManagement"), "dependencies"), "dependency")) {
                String v = version(resolve(text(d, "version"), props));
                if (v != null && !"import".equals(text(d, "scope")))
                    managed.put(resolve(text(d, "groupId"), props) + ":" + resolve(text(d, "artifactId"), props), v);
            }
        List<String[]> deps = new ArrayList<>();
        for (Element d : children(child(pom, "dependencies"), "dependency")) {
            String s = text(d, "scope");
            if ("test".equals(s) || "provided".equals(s) || "system".equals(s) || "true".equals(text(d, "optional"))) continue;
            String g = resolve(text(d, "groupId"), props), a = resolve(text(d, "artifactId"), props);
            String v = version(resolve(text(d, "version"), props));
            if (v == null) v = managed.get(g + ":" + a);
            if (v == null) throw new IllegalStateException("no version for " + g + ":" + a + " in " + gav);
            deps.add(new String[] {g, a, v});
        }
        String packaging = text(pom, "packaging");
        return new Pom(packaging == null ? "jar" : packaging, deps, managed);
    }

    static String resolve(String s, Map<String, String> props) {
        if (s == null) return null;
        Matcher m = Pattern.compile("\\$\\{([^}]+)}").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(props.getOrDefault(m.group(1), m.group())));
        m.appendTail(sb);
        return sb.toString();
    }

    /** "[1.7.0]" and "[1.7.0,1.7.0]" give 1.7.0; a range gives its lower bound. */
    static String version(String v) {
        if (v == null) return null;
        v = v.trim();
        if (v.startsWith("[") || v.startsWith("(")) v = v.substring(1, v.length() - 1).split(",")[0].trim();
        return v;
    }
}
