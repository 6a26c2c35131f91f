// Build helper for the Maven + Robolectric host. Run by exec-maven-plugin as
//   java tools/AndroidPrep.java key=value ...   (JDK 11+ single-file source launch; no dependencies)
// mode=classes   (module android-libs): unpacks every .aar in aars= and copies its classes.jar
//                 (+ libs/*.jar) contents into classes=, because Maven puts no AAR on a class path.
// mode=sources  (module app): copies src= into out= less the files that exclude= lists (one path
//                 relative to src= a line, '#' comments), so that files that don't compile yet stay out.
// mode=resources (module app): unpacks the AARs, copies their res/ folders rewriting the few
//                 aapt2-only forms that Debian's aapt (v1) rejects, runs aapt once (app res/ first,
//                 so it wins over the libraries): R.java for package= and a binary resource apk
//                 out=/resources.ap_; then writes an R.java for each library package from the
//                 library's R.txt with the same (final) ids into r-out=, and
//                 test-config=/com/android/tools/test_config.properties, which Robolectric reads.
// Needs Debian's aapt and /usr/share/android-framework-res/framework-res.apk (API 29).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

public class AndroidPrep {
  static Map<String, String> opt = new HashMap<>();

  static String opt(String k, String def) {
    String v = opt.get(k);
    if (v == null && def == null) throw new IllegalArgumentException("missing option " + k + "=");
    return v == null ? def : v;
  }

  public static void main(String[] args) throws Exception {
    for (String a : args) {
      int i = a.indexOf('=');
      opt.put(a.substring(0, i), a.substring(i + 1));
    }
    long t0 = System.currentTimeMillis();
    Path out = Paths.get(opt("out", null));
    Files.createDirectories(out);
    String mode = opt("mode", null);
    if (mode.equals("classes")) {
      // Module android-libs: its output folder becomes the AARs' classes, which Maven's reactor
      // then puts on the class path of every module that depends on it.
      Path classes = Paths.get(opt("classes", null));
      List<Lib> libs = unpackAll(Paths.get(opt("aars", null)), out.resolve("aar"), classes);
      System.out.printf("AndroidPrep: classes of %d AARs -> %s, %d ms%n", libs.size(), classes,
          System.currentTimeMillis() - t0);
      return;
    }
    if (mode.equals("sources")) {
      Path src = Paths.get(opt("src", null));
      Set<String> excluded = new HashSet<>();
      for (String line : Files.readAllLines(Paths.get(opt("exclude", null)))) {
        line = line.replaceFirst("#.*", "").trim();
        if (!line.isEmpty()) excluded.add(line);
      }
      deleteTree(out);
      int n = 0;
      try (Stream<Path> s = Files.walk(src)) {
        for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
          String rel = src.relativize(f).toString().replace('\\', '/');
          if (excluded.remove(rel)) continue;
          Path t = out.resolve(rel);
          Files.createDirectories(t.getParent());
          Files.copy(f, t);
          n++;
        }
      }
      if (!excluded.isEmpty()) throw new IllegalStateException("excluded files that don't exist: " + excluded);
      System.out.printf("AndroidPrep: %d source files -> %s%n", n, out);
      return;
    }
    if (!mode.equals("resources")) throw new IllegalArgumentException("mode=classes|sources|resources");

    Path manifest = Paths.get(opt("manifest", null)).toAbsolutePath();
    Path appRes = Paths.get(opt("res", null));
    Path assets = Paths.get(opt("assets", "src/main/assets"));
    String pkg = opt("package", null);
    String framework = opt("framework", "/usr/share/android-framework-res/framework-res.apk");
    int frameworkApi = Integer.parseInt(opt("framework-api", "29"));
    Path rOut = Paths.get(opt("r-out", null));
    Path testConfig = Paths.get(opt("test-config", null));
    if (!Files.exists(Paths.get(framework)))
      throw new IllegalStateException(framework + " is missing: apt-get install aapt android-framework-res");

    List<Lib> libs = unpackAll(Paths.get(opt("aars", null)), out.resolve("aar"), null);

    // App and library resources, rewritten for aapt v1.
    Path libResRoot = out.resolve("res");
    deleteTree(libResRoot);
    Set<String> ids = new TreeSet<>();
    Map<String, String> macros = new HashMap<>();
    for (Lib l : libs) if (l.res != null) collectMacros(l.res, macros);
    if (Files.isDirectory(appRes)) collectMacros(appRes, macros);
    List<Path> resDirs = new ArrayList<>();
    if (Files.isDirectory(appRes)) { // first -S wins: the app overrides its libraries
      Path dst = libResRoot.resolve("0-app");  // the same rewrites; aapt errors point into this copy
      copyRes(appRes, dst, frameworkApi, macros);
      collectIds(dst, ids);
      resDirs.add(dst);
    }
    for (Lib l : libs) {
      if (l.res == null) continue;
      Path dst = libResRoot.resolve(l.name);
      copyRes(l.res, dst, frameworkApi, macros);
      collectIds(dst, ids);
      resDirs.add(dst);
    }
    // aapt v1 rejects "@id/x" unless x is declared before use; aapt2 does not. Declare every id once.
    Path idsDir = out.resolve("res-ids/values");
    Files.createDirectories(idsDir);
    StringBuilder sb = new StringBuilder("<resources>\n");
    for (String id : ids) sb.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    Files.writeString(idsDir.resolve("aapt1_ids.xml"), sb.append("</resources>\n"));
    resDirs.add(idsDir.getParent());

    // aapt: R.java for the app package, R.txt (all symbols) and the binary resource apk.
    long t1 = System.currentTimeMillis();
    deleteTree(rOut);
    Files.createDirectories(rOut);
    Path apk = out.resolve("resources.ap_").toAbsolutePath();
    List<String> cmd = new ArrayList<>(List.of(opt("aapt", "aapt"), "package", "-f", "-m", "--auto-add-overlay",
        "-M", manifest.toString(), "-I", framework, "-J", rOut.toString(), "-F", apk.toString(),
        "--output-text-symbols", out.toString()));
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    Process p;
    try {
      p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    } catch (IOException e) {
      throw new IllegalStateException("cannot run " + cmd.get(0) + ": apt-get install aapt android-framework-res", e);
    }
    String log = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) {
      System.err.println(log);
      throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
    }
    long t2 = System.currentTimeMillis();
    if (!navGraphs.isEmpty()) { // R.navigation.x = R.xml.x (see copyRes)
      Path rj = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
      String r = Files.readString(rj);
      int xml = r.indexOf("public static final class xml {");
      StringBuilder nav = new StringBuilder("public static final class navigation {\n");
      for (String n : navGraphs) {
        Matcher m = Pattern.compile("public static final int " + n + "=(0x[0-9a-fA-F]+);").matcher(r);
        if (m.find(xml)) nav.append("        public static final int ").append(n).append('=').append(m.group(1)).append(";\n");
      }
      Files.writeString(rj, r.substring(0, xml) + nav + "    }\n    " + r.substring(xml));
    }

    // R for each library package, as the Android Gradle plugin makes it: the symbols the library's
    // R.txt names, with the app's final ids. (aapt's --extra-packages would copy the whole app R
    // into every package: 40 x 40k lines for javac.)
    Map<String, String> finalSymbols = new HashMap<>();
    for (String line : Files.readAllLines(out.resolve("R.txt"))) {
      String[] f = line.split(" ", 4);
      if (f.length == 4) finalSymbols.put(f[1] + " " + f[2], f[0] + " " + f[3]);
      if (f.length == 4 && f[1].equals("xml") && navGraphs.contains(f[2])) finalSymbols.put("navigation " + f[2], f[0] + " " + f[3]);
    }
    Set<String> done = new HashSet<>(List.of(pkg));
    // Packages that read the app's own R with the same ids: a copy of the app R in each.
    String appR = Files.readString(rOut.resolve(pkg.replace('.', '/')).resolve("R.java"));
    for (String extra : opt("extra-packages", "").split(",")) {
      if (extra.isEmpty() || !done.add(extra)) continue;
      Path f = rOut.resolve(extra.replace('.', '/')).resolve("R.java");
      Files.createDirectories(f.getParent());
      Files.writeString(f, appR.replaceFirst("package " + Pattern.quote(pkg) + ";", "package " + extra + ";"));
    }
    // Library R classes that the source tree already holds are not generated again.
    Path sources = Paths.get(opt("sources", "src/main/java"));
    for (Lib l : libs)
      if (l.pkg != null && Files.exists(sources.resolve(l.pkg.replace('.', '/')).resolve("R.java"))) done.add(l.pkg);
    int libR = 0;
    for (Lib l : libs) {
      Path rtxt = out.resolve("aar").resolve(l.name).resolve("R.txt");
      if (l.pkg == null || !Files.exists(rtxt) || Files.size(rtxt) == 0 || !done.add(l.pkg)) continue;
      writeLibraryR(l.pkg, Files.readAllLines(rtxt), finalSymbols, rOut);
      libR++;
    }
    // Robolectric's build-system API (binary resource mode).
    Path cfg = testConfig.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + apk + "\n"
        + "android_custom_package=" + pkg + "\n");
    System.out.printf("AndroidPrep: %d AARs, %d res dirs, R for %s + %d library packages;"
        + " prepare %d ms, aapt %d ms, library R %d ms%n", libs.size(), resDirs.size(), pkg, libR,
        t1 - t0, t2 - t1, System.currentTimeMillis() - t2);
    if (!missingSymbols.isEmpty()) {
      Files.write(out.resolve("missing-symbols.txt"), missingSymbols);
      System.out.println("AndroidPrep: " + missingSymbols.size() + " library R.txt symbols are not in the final"
          + " table, so not in the library R classes: " + out.resolve("missing-symbols.txt"));
    }
  }

  static class Lib { String name; String pkg; Path res; }

  /** Symbols a library's R.txt names but the final table lacks: mostly those of other versions of its
   *  dependencies (R.txt lists the dependencies' symbols too); also anything the aapt v1 rewrites dropped. */
  static List<String> missingSymbols = new ArrayList<>();

  static void writeLibraryR(String pkg, List<String> rtxt, Map<String, String> finalSymbols, Path rOut)
      throws IOException {
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (String line : rtxt) {
      String[] f = line.split(" ", 4);
      if (f.length < 4) continue;
      String v = finalSymbols.get(f[1] + " " + f[2]);
      if (v == null) { missingSymbols.add(pkg + ".R." + f[1] + "." + f[2]); continue; }
      String[] tv = v.split(" ", 2);
      StringBuilder b = byType.computeIfAbsent(f[1], k -> new StringBuilder());
      if (tv[0].equals("int[]"))
        b.append("    public static final int[] ").append(f[2]).append(" = ").append(tv[1]).append(";\n");
      else
        b.append("    public static final int ").append(f[2]).append(" = ").append(tv[1]).append(";\n");
    }
    StringBuilder src = new StringBuilder("/* Generated by tools/AndroidPrep.java from the library's R.txt. */\n");
    src.append("package ").append(pkg).append(";\n\npublic final class R {\n  private R() {}\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      src.append("  public static final class ").append(e.getKey()).append(" {\n    private ")
          .append(e.getKey()).append("() {}\n").append(e.getValue()).append("  }\n");
    src.append("}\n");
    Path f = rOut.resolve(pkg.replace('.', '/')).resolve("R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, src);
  }

  static List<Lib> unpackAll(Path aarDir, Path dest, Path classes) throws IOException {
    List<Lib> libs = new ArrayList<>();
    if (!Files.isDirectory(aarDir)) return libs;
    List<Path> aars;
    try (Stream<Path> s = Files.list(aarDir)) {
      aars = s.filter(f -> f.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
    }
    if (classes != null) Files.createDirectories(classes);
    for (Path aar : aars) {
      Lib l = new Lib();
      l.name = aar.getFileName().toString().replaceFirst("\\.aar$", "");
      Path dir = dest.resolve(l.name);
      Path stamp = dir.resolve(".unpacked");
      if (!Files.exists(stamp) || Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) < 0) {
        deleteTree(dir);
        unzip(Files.newInputStream(aar), dir, n -> true);
        Files.writeString(stamp, "");
      }
      // Classes go where javac, kotlinc and surefire already look: the output folder.
      Path classStamp = classes == null ? null : classes.resolve("META-INF/aar/" + l.name);
      if (classStamp != null && (!Files.exists(classStamp)
          || Files.getLastModifiedTime(classStamp).compareTo(Files.getLastModifiedTime(aar)) < 0)) {
        List<Path> jars = new ArrayList<>();
        if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
        if (Files.isDirectory(dir.resolve("libs")))
          try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
        for (Path j : jars)
          unzip(Files.newInputStream(j), classes,
              n -> !n.equals("META-INF/MANIFEST.MF") && !n.matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)"));
        Files.createDirectories(classStamp.getParent());
        Files.writeString(classStamp, "");
      }
      Path m = dir.resolve("AndroidManifest.xml");
      if (Files.exists(m)) {
        Matcher mm = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(m));
        if (mm.find()) l.pkg = mm.group(1);
      }
      Path res = dir.resolve("res");
      if (Files.isDirectory(res)) try (Stream<Path> s = Files.list(res)) { if (s.findAny().isPresent()) l.res = res; }
      libs.add(l);
    }
    return libs;
  }

  interface NameFilter { boolean ok(String n); }

  static void unzip(InputStream in, Path dest, NameFilter f) throws IOException {
    try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(in))) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        if (e.isDirectory() || !f.ok(e.getName())) continue;
        Path t = dest.resolve(e.getName()).normalize();
        if (!t.startsWith(dest.normalize())) continue;
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static final Pattern API_QUALIFIER = Pattern.compile("-v(\\d+)(?=-|$)");

  /** Names of the navigation graphs that copyRes moved into xml/. */
  static Set<String> navGraphs = new TreeSet<>();

  /** Copies one res/ tree, skipping folders for APIs newer than framework-res and fixing values files. */
  static void copyRes(Path src, Path dst, int maxApi, Map<String, String> macros) throws Exception {
    try (Stream<Path> dirs = Files.list(src)) {
      for (Path d : dirs.collect(Collectors.toList())) {
        String q = d.getFileName().toString();
        Matcher m = API_QUALIFIER.matcher(q);
        if (m.find() && Integer.parseInt(m.group(1)) > maxApi) continue;
        // aapt v1 knows no "navigation" type: graphs are linked as xml, and R.navigation aliases them
        boolean nav = q.startsWith("navigation");
        Path td = dst.resolve(nav ? "xml" + q.substring("navigation".length()) : q);
        Files.createDirectories(td);
        try (Stream<Path> files = Files.list(d)) {
          for (Path f : files.collect(Collectors.toList())) {
            Path tf = td.resolve(f.getFileName().toString());
            if (!f.toString().endsWith(".xml")) { Files.copy(f, tf); continue; }
            String txt = Files.readString(f).replace("@navigation/", "@xml/");
            if (nav) navGraphs.add(f.getFileName().toString().replaceFirst("\\.xml$", ""));
            if (txt.contains("@macro/")) txt = inlineMacros(txt, macros);
            if (q.startsWith("values")) txt = fixValues(txt);
            Files.writeString(tf, txt);
          }
        }
      }
    }
  }

  static void collectMacros(Path res, Map<String, String> macros) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml") && x.getParent().getFileName().toString().startsWith("values")).collect(Collectors.toList())) {
        String t = Files.readString(f);
        if (!t.contains("<macro")) continue;
        Matcher m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>").matcher(t);
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
  }

  static String inlineMacros(String txt, Map<String, String> macros) {
    for (int i = 0; i < 5 && txt.contains("@macro/"); i++) {
      Matcher m = Pattern.compile("@macro/([A-Za-z0-9_.]+)").matcher(txt);
      StringBuilder sb = new StringBuilder();
      while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
      txt = m.appendTail(sb).toString();
    }
    return txt;
  }

  /** aapt2 accepts these, aapt v1 does not. */
  static String fixValues(String txt) throws Exception {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    dbf.setNamespaceAware(false);
    Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8)));
    Element root = doc.getDocumentElement();
    boolean changed = false;
    for (Node n = root.getFirstChild(); n != null; ) {
      Node next = n.getNextSibling();
      if (n instanceof Element) {
        Element e = (Element) n;
        switch (e.getTagName()) {
          case "macro": // inlined where used
            root.removeChild(e); changed = true; break;
          case "id": // <id name="x"/>  ->  <item type="id" name="x"/>
            doc.renameNode(e, null, "item"); e.setAttribute("type", "id"); changed = true; break;
          case "dimen": // fractions: <dimen>30%</dimen> -> <item type="dimen">30%</item>
            if (e.getTextContent().trim().endsWith("%")) { doc.renameNode(e, null, "item"); e.setAttribute("type", "dimen"); changed = true; }
            break;
          case "declare-styleable": { // no duplicate attrs; android:* attrs are references only
            Set<String> seen = new HashSet<>();
            for (Node c = e.getFirstChild(); c != null; ) {
              Node cn = c.getNextSibling();
              if (c instanceof Element && ((Element) c).getTagName().equals("attr")) {
                Element a = (Element) c;
                String name = a.getAttribute("name");
                if (!seen.add(name)) { e.removeChild(a); changed = true; }
                else if (name.startsWith("android:") && (a.hasAttribute("format") || a.hasChildNodes())) {
                  a.removeAttribute("format");
                  while (a.getFirstChild() != null) a.removeChild(a.getFirstChild());
                  changed = true;
                }
              }
              c = cn;
            }
            break;
          }
          default:
        }
      }
      n = next;
    }
    if (!changed) return txt;
    Transformer t = TransformerFactory.newInstance().newTransformer();
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    return w.toString();
  }

  static final Pattern ID_REF = Pattern.compile("(?<=[\">])@\\+?id/([A-Za-z0-9_.]+)");

  static void collectIds(Path res, Set<String> ids) throws IOException {
    try (Stream<Path> s = Files.walk(res)) {
      for (Path f : s.filter(x -> x.toString().endsWith(".xml")).collect(Collectors.toList())) {
        Matcher m = ID_REF.matcher(Files.readString(f));
        while (m.find()) ids.add(m.group(1));
      }
    }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    try (Stream<Path> s = Files.walk(p)) {
      for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
    }
  }
}
