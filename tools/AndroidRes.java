/*
 * Builds the app's Android resources with aapt v1 and keeps their ids fixed to those in the
 * hand-written R.java. main runs every step in order and stops through fail when aapt fails or the
 * ids differ. Library res passes through copyRes, sub and extractInline, which share two static
 * maps: fired counts each rewrite for the log, and macros must hold every library macro before the
 * first copyRes call. The app R.txt that aapt writes is then used twice, once to check the pinned
 * ids and once to give values to the library R classes.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * The Android resource step of the Maven build, run as `java tools/AndroidRes.java target/android`
 * from the project folder, after maven-dependency-plugin wrote aars-main.txt and aars-test.txt there.
 * 1. Extracts the classes of every AAR into target/classes (test-only AARs into target/test-classes).
 * 2. Copies each AAR's res to target/android/res/NAME with the rewrites Debian's aapt v1 needs.
 * 3. Writes target/android/app-res/values/{public,ids}.xml from the hand-kept R.java: every resource
 *    that src/main/res defines and R.java names keeps R.java's id; every R.id name is declared.
 * 4. Runs one aapt v1 command: target/android/resources.ap_ and R.txt.
 * 5. Fails if R.txt gives a pinned resource another id than R.java.
 * 6. Writes R.java of each library package into target/generated-sources/android.
 */
public class AndroidRes {
    /**
     * Namespace URI that extractInline uses to find <aapt:attr> elements; the parser must be
     * namespace-aware for that lookup to match.
     */
    static final String AAPT = "http://schemas.android.com/aapt";
    /**
     * Maps a rewrite rule's label to the number of times it fired. It is a TreeMap, so the log
     * line lists the rules sorted by label.
     */
    static final Map<String, Integer> fired = new TreeMap<>();
    static final Map<String, String> macros = new HashMap<>();

    public static void main(String[] args) throws Exception {
        // args[0] is the output folder (target/android), and its parent is target.
        Path out = Paths.get(args[0]), target = out.getParent();
        // Classes are extracted for each AAR in the test list. Those that are also in the main
        // list go to classes and the rest go to test-classes.
        List<String> main = aars(out.resolve("aars-main.txt")), all = aars(out.resolve("aars-test.txt"));
        for (String aar : all)
            extractClasses(aar, target.resolve(main.contains(aar) ? "classes" : "test-classes"));

        // library res, rewritten for aapt v1
        Path libRes = out.resolve("res");
        // Cleared first so that files from an earlier build don't end up in the -S folders.
        deleteTree(libRes);
        // Maps a library name to its res files (path relative to res mapped to bytes). The
        // insertion order of the AARs also sets the order of the library -S options later.
        Map<String, Map<String, byte[]>> files = new LinkedHashMap<>();
        // packages maps a library name to the package in its manifest; symbols maps a library name
        // to the text of its R.txt.
        Map<String, String> packages = new LinkedHashMap<>(), symbols = new LinkedHashMap<>();
        for (String aar : main) {
            // For example, "core.aar" gives the library name "core".
            String lib = Paths.get(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Map<String, byte[]> res = new TreeMap<>();
            try (ZipFile z = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    byte[] b = z.getInputStream(e).readAllBytes();
                    // Drops the "res/" prefix, so "res/values/values.xml" is stored as
                    // "values/values.xml". Directory entries are skipped.
                    if (e.getName().startsWith("res/") && !e.isDirectory()) res.put(e.getName().substring(4), b);
                    if (e.getName().equals("R.txt")) symbols.put(lib, new String(b, StandardCharsets.UTF_8));
                    if (e.getName().equals("AndroidManifest.xml")) {
                        // Only the first package attribute in the manifest is used. An AAR without
                        // one gets no library R class.
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(b, StandardCharsets.UTF_8));
                        if (m.find()) packages.put(lib, m.group(1));
                    }
                }
            }
            for (Map.Entry<String, byte[]> f : res.entrySet()) {
                // Every res file is scanned, binary files included. A later library's macro
                // replaces an earlier one that has the same name.
                Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(new String(f.getValue(), StandardCharsets.UTF_8));
                while (m.find()) macros.put(m.group(1), m.group(2).trim());
            }
            // AARs without res get no folder and no -S option.
            if (!res.isEmpty()) files.put(lib, res);
        }
        // Copying starts only after every AAR has been scanned, so macros is complete when copyRes
        // needs it.
        for (Map.Entry<String, Map<String, byte[]>> lib : files.entrySet())
            for (Map.Entry<String, byte[]> f : lib.getValue().entrySet())
                copyRes(libRes.resolve(lib.getKey()), f.getKey(), f.getValue());
        System.err.println("[res] rewrites: " + fired);

        // public.xml and ids.xml for the app's R.java
        Map<String, Long> rJava = new LinkedHashMap<>();
        String cls = null;
        // Each line is either a class header, which sets the current type, or a field such as "int
        // app_name = 0x7f0b0001;", which is stored as "string/app_name" with the value 0x7f0b0001.
        // Long.decode reads both hex and decimal values.
        for (String line : Files.readAllLines(Paths.get("src/main/java/com/talralio/strukpom/R.java"))) {
            Matcher c = Pattern.compile("class (\\w+)").matcher(line), f = Pattern.compile("int (\\w+) = (\\w+);").matcher(line);
            if (c.find()) cls = c.group(1);
            else if (f.find()) rJava.put(cls + "/" + f.group(1), Long.decode(f.group(2)));
        }
        // gen holds the generated values folder, which is given to aapt as its first -S folder.
        Path appRes = Paths.get("src/main/res"), gen = out.resolve("app-res");
        // Maps a type/name in R.java's spelling to the name used in res.
        Map<String, String> defined = defined(appRes);
        StringBuilder pub = new StringBuilder("<resources>\n"), ids = new StringBuilder("<resources>\n");
        Set<String> pinned = new LinkedHashSet<>();
        // An id is always declared in ids.xml and always pinned. Any other type is pinned only if
        // res defines it, and then under the name res uses, for example "style/Theme_App" becomes
        // "Theme.App". Names that res doesn't define are only counted in the log.
        for (Map.Entry<String, Long> e : rJava.entrySet()) {
            String type = e.getKey().split("/")[0], name = e.getKey().split("/")[1];
            if (type.equals("id")) ids.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
            else if (!defined.containsKey(e.getKey())) continue;
            else name = defined.get(e.getKey());
            // %08x pads the value to 8 hex digits: 0x10 is written as "0x00000010", the same
            // spelling that the R.txt check compares against.
            pub.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", type, name, e.getValue()));
            pinned.add(e.getKey());
        }
        // Rewritten from scratch on each run, so a name removed from R.java no longer gets pinned.
        deleteTree(gen);
        Files.createDirectories(gen.resolve("values"));
        Files.writeString(gen.resolve("values/public.xml"), pub + "</resources>\n");
        Files.writeString(gen.resolve("values/ids.xml"), ids + "</resources>\n");
        System.err.println("[res] R.java: " + rJava.size() + " names, " + pinned.size() + " pinned, "
                + (rJava.size() - pinned.size()) + " not defined in src/main/res");

        // one aapt v1 run over the app res and all library res
        Path aaptR = out.resolve("aapt-R");
        // aapt's -J option writes its own generated R.java sources here.
        deleteTree(aaptR);
        Files.createDirectories(aaptR);
        // aapt v1 takes the first -S folder that holds a resource, left to right, so the order is:
        // pins, then app res, then library res. --auto-add-overlay lets the later folders add
        // resources the earlier ones lack. R.txt is written into out.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", out.resolve("resources.ap_").toString(), "--output-text-symbols", out.toString(),
                "-J", aaptR.toString(), "-S", gen.toString()));
        // The app res folder and the assets folder are both optional.
        if (Files.isDirectory(appRes)) cmd.addAll(List.of("-S", appRes.toString()));
        for (String lib : files.keySet()) cmd.addAll(List.of("-S", libRes.resolve(lib).toString()));
        if (Files.isDirectory(Paths.get("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        System.err.println("[res] " + String.join(" ", cmd));
        // inheritIO shows aapt's messages in the build log. Any exit code other than 0 stops the
        // build.
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) fail("aapt failed");

        // R.txt against R.java
        Map<String, String> rTxt = new HashMap<>();
        // A line has the form "int string app_name 0x7f0b0001" and is stored as key
        // "string/app_name" with value "0x7f0b0001". The limit of 4 keeps an int[] value such as
        // "{ 0x1, 0x2 }" whole.
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            rTxt.put(p[1] + "/" + p[2], p[3]);
        }
        List<String> wrong = new ArrayList<>();
        for (String k : pinned) {
            // The comparison is of strings, so both values must be spelled as lowercase 8-digit
            // hex. A pin that aapt didn't emit gives "aapt null".
            String got = rTxt.get(k), want = String.format("0x%08x", rJava.get(k));
            if (!want.equals(got)) wrong.add(k + ": R.java " + want + ", aapt " + got);
        }
        // Every mismatch is listed before the exit, not just the first one.
        if (!wrong.isEmpty()) fail("ids differ from R.java:\n  " + String.join("\n  ", wrong));
        System.err.println("[res] all " + pinned.size() + " pinned ids match R.java");

        // R.java of each library package, ids from the app table
        Path genSrc = target.resolve("generated-sources/android");
        deleteTree(genSrc);
        // Maps a package to ("type name" mapped to the R.txt fields). AARs that share a package
        // are merged, and the later line wins for the same type and name.
        Map<String, Map<String, String[]>> byPackage = new TreeMap<>();
        for (Map.Entry<String, String> s : symbols.entrySet())
            for (String line : s.getValue().split("\n"))
                if (!line.isBlank() && packages.containsKey(s.getKey()))
                    byPackage.computeIfAbsent(packages.get(s.getKey()), k -> new TreeMap<>()).put(line.split(" ")[1] + " " + line.split(" ")[2], line.split(" ", 4));
        Set<String> absent = new TreeSet<>();
        for (Map.Entry<String, Map<String, String[]>> p : byPackage.entrySet()) {
            Map<String, StringBuilder> classes = new TreeMap<>();
            for (String[] s : p.getValue().values()) {
                // Values come from the app's R.txt, so the library R classes carry the ids in
                // resources.ap_. A symbol that aapt didn't output gets 0 (or {} for int[]) and is
                // recorded in absent.
                String v = rTxt.get(s[1] + "/" + s[2]);
                if (v == null) {
                    absent.add(s[1] + "/" + s[2]);
                    v = s[0].equals("int") ? "0" : "{}";
                }
                // Fields are grouped into one nested class per type, and both the classes and the
                // fields come out sorted.
                classes.computeIfAbsent(s[1], k -> new StringBuilder())
                        .append("    public static ").append(s[0]).append(' ').append(s[2]).append(" = ").append(v).append(";\n");
            }
            // For example, package androidx.core gives genSrc/androidx/core/R.java.
            Path file = genSrc.resolve(p.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            StringBuilder src = new StringBuilder("package " + p.getKey() + ";\n\npublic final class R {\n");
            classes.forEach((k, v) -> src.append("  public static final class ").append(k).append(" {\n").append(v).append("  }\n"));
            Files.writeString(file, src + "}\n");
        }
        // Written even when the list is empty, so the file always reflects the current run.
        Files.write(out.resolve("absent-symbols.txt"), absent);
        System.err.println("[res] R.java for " + byPackage.size() + " library packages; " + absent.size()
                + " library symbols absent (0): " + out.resolve("absent-symbols.txt"));
    }

    static List<String> aars(Path list) throws IOException {
        // The list is joined with File.pathSeparator (':' on Linux). An empty or blank file gives
        // an empty list.
        String s = Files.readString(list).trim();
        return s.isEmpty() ? List.of() : List.of(s.split(File.pathSeparator));
    }

    static void extractClasses(String aar, Path dest) throws IOException {
        try (ZipFile z = new ZipFile(aar)) {
            for (ZipEntry e : Collections.list(z.entries()))
                if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar"))
                    try (ZipInputStream jar = new ZipInputStream(z.getInputStream(e))) {
                        for (ZipEntry c; (c = jar.getNextEntry()) != null; ) {
                            if (c.isDirectory() || c.getName().endsWith("module-info.class")) continue;
                            Path f = dest.resolve(c.getName());
                            Files.createDirectories(f.getParent());
                            Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
        }
    }

    /** Every resource under res: type/name as R.java spells it (a style's '.' as '_') to its name in res. */
    static Map<String, String> defined(Path res) throws Exception {
        Map<String, String> names = new HashMap<>();
        if (!Files.isDirectory(res)) return names;
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).toList()) {
                // The type is the folder name before its first '-'. For example,
                // "drawable-hdpi/icon.9.png" gives "drawable/icon", because the name is cut at its
                // first '.'.
                String type = f.getParent().getFileName().toString().split("-")[0];
                if (!type.equals("values")) {
                    String name = f.getFileName().toString().split("\\.")[0];
                    names.put(type + "/" + name, name);
                    continue;
                }
                // Only direct children of <resources> are read. An <item> takes its type
                // attribute; string-array and integer-array both count as "array".
                NodeList l = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f.toFile()).getDocumentElement().getChildNodes();
                for (int i = 0; i < l.getLength(); i++)
                    if (l.item(i) instanceof Element e) {
                        String t = e.getTagName().equals("item") ? e.getAttribute("type") : e.getTagName().replaceAll(".*-array", "array");
                        names.put(t + "/" + e.getAttribute("name").replace('.', '_'), e.getAttribute("name"));
                        // The attrs declared inside a styleable are also recorded, apart from
                        // prefixed ones such as android:… .
                        if (t.equals("declare-styleable")) {
                            NodeList a = e.getElementsByTagName("attr");
                            for (int j = 0; j < a.getLength(); j++) {
                                String n = ((Element) a.item(j)).getAttribute("name");
                                if (!n.contains(":")) names.put("attr/" + n, n);
                            }
                        }
                    }
            }
        }
        return names;
    }

    /** Writes one library res file, with the rewrites aapt v1 needs (unchanged files byte for byte). */
    static void copyRes(Path libDir, String rel, byte[] bytes) throws Exception {
        Path f = libDir.resolve(rel);
        Files.createDirectories(f.getParent());
        // dir is the first path segment, for example "values-v21" or "layout".
        String dir = rel.substring(0, rel.indexOf('/'));
        if (!rel.endsWith(".xml")) {
            Files.write(f, bytes);
            return;
        }
        // t is compared with in at the end, so a file that no rule changed is written back byte
        // for byte.
        String in = new String(bytes, StandardCharsets.UTF_8), t = in;
        if (dir.startsWith("values")) {
            // These rewrites apply only to values files. The macros are dropped here because their
            // uses are inlined below; <id> elements become <item type="id">; a percentage dimen
            // becomes an <item> of type dimen; the styleable reference to android:lStar becomes a
            // local float attr; and format is removed from android: attrs.
            t = sub(t, "\\s*<macro name=\"[^\"]+\">[^<]*</macro>", "", "drop <macro>");
            t = sub(t, "<id name=", "<item type=\"id\" name=", "<id> to <item type=id>");
            t = sub(t, "<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>", "fraction <dimen> to <item>");
            t = sub(t, "<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>", "styleable android:lStar");
            t = sub(t, "<attr format=\"[^\"]*\" name=\"(android:[^\"]+)\"", "<attr name=\"$1\"", "format of android attr");
        } else {
            // @id/ becomes @+id/, so aapt creates the id if no values file declares it. lStar
            // moves to the app namespace, and xmlns:app is declared when the file lacks it.
            t = sub(t, "=\"@id/", "=\"@+id/", "@id to @+id");
            if (t.contains("android:lStar=")) {
                t = sub(t, "android:lStar=", "app:lStar=", "color android:lStar");
                if (!t.contains("xmlns:app=")) t = t.replaceFirst("xmlns:android=", "xmlns:app=\"http://schemas.android.com/apk/res-auto\" xmlns:android=");
            }
        }
        // Each @macro/NAME is replaced by the macro's body and counted once per use. Names may
        // contain dots.
        Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(t);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            count("@macro use inlined");
            m.appendReplacement(sb, Matcher.quoteReplacement(macros.get(m.group(1))));
        }
        t = m.appendTail(sb).toString();
        // Every API 31 system colour becomes the same fixed grey.
        t = sub(t, "@android:color/system_\\w+", "#FF808080", "API 31 system colour");
        // The file's name without .xml becomes the base of the extracted files' names.
        if (t.contains("aapt:attr")) t = extractInline(libDir, dir, f.getFileName().toString().replace(".xml", ""), t);
        if (t.equals(in)) Files.write(f, bytes);
        else Files.writeString(f, t);
    }

    /** Moves each <aapt:attr> inline resource (innermost first) to a file of its own. */
    static String extractInline(Path libDir, String dir, String base, String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // For example, "drawable-v24" gives "-v24", so an extracted resource lands in a folder
        // such as animator-v24.
        String qualifiers = dir.contains("-") ? dir.substring(dir.indexOf('-')) : "";
        // Each pass takes the first <aapt:attr> that contains no other <aapt:attr> and moves it to
        // its own file, numbered base__0, base__1 and so on. The loop ends when none is left.
        for (int n = 0; ; n++) {
            Element inner = null;
            NodeList l = doc.getElementsByTagNameNS(AAPT, "attr");
            for (int i = 0; i < l.getLength() && inner == null; i++)
                if (((Element) l.item(i)).getElementsByTagNameNS(AAPT, "attr").getLength() == 0) inner = (Element) l.item(i);
            if (inner == null) break;
            String attr = inner.getAttribute("name");
            // The type comes from the attribute name: "android:fillColor" ends in "olor" and gives
            // color, while "android:drawable" falls through to drawable.
            String type = attr.endsWith(":animation") ? "animator" : attr.endsWith(":interpolator") ? "interpolator"
                    : attr.endsWith("olor") ? "color" : "drawable";
            Element parent = (Element) inner.getParentNode();
            Document part = dbf.newDocumentBuilder().newDocument();
            Node child = inner.getFirstChild();
            while (!(child instanceof Element)) child = child.getNextSibling();
            // The first element child becomes the root of the new file, which declares the android
            // namespace itself because it no longer inherits it.
            Element root = (Element) part.importNode(child, true);
            root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:android", "http://schemas.android.com/apk/res/android");
            part.appendChild(root);
            Path file = libDir.resolve(type + qualifiers).resolve(base + "__" + n + ".xml");
            Files.createDirectories(file.getParent());
            Files.writeString(file, serialize(part));
            // The prefix is resolved on inner, so the parent gets the same namespaced attribute,
            // pointing at the new file, for example "@drawable/base__0".
            parent.setAttributeNS(inner.lookupNamespaceURI(attr.split(":")[0]), attr, "@" + type + "/" + base + "__" + n);
            parent.removeChild(inner);
            count("inline <aapt:attr> extracted");
        }
        return serialize(doc);
    }

    static String serialize(Document doc) throws Exception {
        StringWriter w = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static String sub(String text, String regex, String replacement, String rule) {
        Matcher m = Pattern.compile(regex).matcher(text);
        // Matches are counted first, so a rule is logged only when it fires. replaceAll then
        // resets the matcher and replaces every match.
        int n = 0;
        while (m.find()) n++;
        if (n == 0) return text;
        fired.merge(rule, n, Integer::sum);
        return m.replaceAll(replacement);
    }

    static void count(String rule) {
        fired.merge(rule, 1, Integer::sum);
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse order puts each child before its parent, so every folder is already empty
            // when it is deleted.
            for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
        }
    }

    static void fail(String msg) {
        System.err.println("[res] FAILED: " + msg);
        // Exit code 1 makes the build step fail.
        System.exit(1);
    }
}
