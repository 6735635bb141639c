/*
 * Prepares Android resources for an old aapt and builds R classes from its symbol table, all
 * through static methods that main calls in a fixed order. frameworkAttrs must be filled from the
 * framework dump before any rewriting, because rewriteTree, rewriteValues and the manifest filter
 * all consult it. The macros map must likewise be complete before any file is rewritten, since
 * expandMacros reads it. Rewriting fills missingAttrs and declaredIds as a side effect, and main
 * turns them into zz_compat.xml only after every tree is done. Warnings collect in a shared
 * counter and list that main writes out at the end.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.XMLConstants;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

/**
 * Android resource step of the Maven build, run as a single-file Java program:
 *   java tools/AndroidRes.java key=value ...
 *
 * 1. Unpacks every *.aar in aars= : classes.jar (+ libs/*.jar) into classes=, res/ into work=,
 *    and the same for test-scoped AARs in testAars= (classes only) into testClasses=.
 * 2. Rewrites library (and app) resources that Debian's aapt (Android 10) cannot read:
 *    aapt2-only &lt;macro&gt; (expanded), &lt;id&gt; tags, inline &lt;aapt:attr&gt; (extracted to files),
 *    format= on android: attrs, and android: attrs unknown to the API-29 framework-res.apk.
 *    Folders qualified above -vNN (maxRes=, default 29) are skipped by aapt itself.
 * 3. If src/main/java/&lt;app package&gt;/R.java exists, writes values/public.xml from it so aapt keeps
 *    those ids ("pinned" mode; the app R.java is then compiled as is and checked against aapt).
 * 4. Runs aapt package -> work/resources.ap_ and work/R.txt.
 * 5. Writes R.java for each library package (names from the library's R.txt, ids from aapt's R.txt)
 *    and, unless pinned, for the app package, into gen=.
 * 6. Writes testClasses/com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidRes {
  static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
  /**
   * Namespace of inline aapt:attr elements; rewriteTree tests for it as a plain substring, and
   * extract looks elements up by it.
   */
  static final String AAPT_NS = "http://schemas.android.com/aapt";
  /**
   * Bare attribute names, without the android: prefix, read from the framework dump; membership
   * decides whether an android: attribute is kept, dropped or renamed.
   */
  static Set<String> frameworkAttrs = new HashSet<>();
  /**
   * Sorted, so the compat attrs come out in stable alphabetical order; every name here gets an
   * android_X attr declared in zz_compat.xml.
   */
  static Set<String> missingAttrs = new TreeSet<>();
  /**
   * Names from @+id/ in the non-values XML of every tree; the set keeps an id used in several
   * layouts only once.
   */
  static Set<String> declaredIds = new TreeSet<>();
  /**
   * Maps a macro name to its body; a later definition of the same name overwrites an earlier one
   * in source order, which is app first, then libraries.
   */
  static Map<String, String> macros = new HashMap<>();
  /**
   * main sets maxRes from the arguments before any rewriting reads it; rClasses counts writeR
   * calls for the summary line.
   */
  static int warnings = 0, maxRes, rClasses = 0;

  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    // Each argument is split at its first '=', so a value may itself contain '='; an argument with
    // no '=' makes substring throw.
    for (String a : args) { int i = a.indexOf('='); o.put(a.substring(0, i), a.substring(i + 1)); }
    Path base = Paths.get(o.getOrDefault("basedir", ".")).toAbsolutePath();
    // The keys aars, testAars, classes, testClasses, manifest, res, work and gen have no default,
    // so a run without one of them fails here.
    Path aars = base.resolve(o.get("aars")), testAars = base.resolve(o.get("testAars"));
    Path classes = base.resolve(o.get("classes")), testClasses = base.resolve(o.get("testClasses"));
    Path manifest = base.resolve(o.get("manifest")), appRes = base.resolve(o.get("res"));
    Path assets = base.resolve(o.getOrDefault("assets", "src/main/assets"));
    Path srcDir = base.resolve(o.getOrDefault("src", "src/main/java"));
    Path work = base.resolve(o.get("work")), gen = base.resolve(o.get("gen"));
    String framework = o.getOrDefault("framework", "/usr/share/android-framework-res/framework-res.apk");
    String aapt = o.getOrDefault("aapt", "aapt");
    maxRes = Integer.parseInt(o.getOrDefault("maxRes", "29"));
    long t0 = System.currentTimeMillis();

    // Takes the first package="..." anywhere in the manifest text by regex rather than by XML
    // parsing; without one, appPackage is null and building the R.java path fails.
    String appPackage = match(Files.readString(manifest), "package=\"([^\"]+)\"");
    // Both output trees are cleared first so rewritten resources or R.java files from an earlier
    // run cannot leak in; deleteTree ignores paths that do not exist.
    deleteTree(work); deleteTree(gen);
    Files.createDirectories(work.resolve("aapt-r")); Files.createDirectories(gen);

    // framework attributes known to aapt's include
    for (String line : run(List.of(aapt, "dump", "resources", framework), null).split("\n")) {
      // Each dump line of the form 'spec resource 0x<hex> android:attr/textSize' adds textSize;
      // the pattern is compiled again for each line.
      Matcher m = Pattern.compile("spec resource 0x[0-9a-f]+ android:attr/(\\w+)").matcher(line);
      if (m.find()) frameworkAttrs.add(m.group(1));
    }
    // An empty set would make every android: attribute look unknown and strip them all, so the run
    // stops here instead.
    if (frameworkAttrs.isEmpty()) throw new IllegalStateException("no attrs read from " + framework);

    // 1. unpack AARs
    List<Lib> libs = new ArrayList<>();
    // list returns sorted paths, so library order, and with it each NN folder prefix and the -S
    // order, stays the same between runs.
    for (Path aar : list(aars, ".aar")) libs.add(unpack(aar, classes, work.resolve("aar"), true));
    // Test AARs only contribute classes; their Lib result is discarded.
    for (Path aar : list(testAars, ".aar")) unpack(aar, testClasses, work.resolve("aar-test"), false);

    // 2. collect macros, rewrite resources into work/res/NN-name
    List<Path> resDirs = new ArrayList<>();
    List<Path> sources = new ArrayList<>();
    if (Files.isDirectory(appRes)) sources.add(appRes);
    for (Lib l : libs) if (l.res != null) sources.add(l.res);
    // Macros from every values*.xml of all sources are gathered before any file is rewritten, so a
    // file may use a macro defined in another library.
    for (Path s : sources) for (Path f : files(s)) {
      if (f.getParent().getFileName().toString().startsWith("values") && f.toString().endsWith(".xml")) {
        Matcher m = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>", Pattern.DOTALL)
            .matcher(Files.readString(f));
        while (m.find()) macros.put(m.group(1), m.group(2).trim());
      }
    }
    // Expands macro bodies that refer to other macros. Each pass resolves at least one more level,
    // so chains up to five deep end fully expanded. Deeper chains or cycles keep their @macro/
    // text.
    for (int pass = 0; pass < 5; pass++) macros.replaceAll((k, v) -> expandMacros(v));
    // The app folder is named 00-app and created even when the app has no res, because
    // zz_compat.xml and zz_public.xml go into its values folder.
    Path appOut = work.resolve("res/00-app");
    Files.createDirectories(appOut.resolve("values"));
    if (Files.isDirectory(appRes)) rewriteTree(appRes, appOut);
    int n = 1;
    for (Lib l : libs) {
      // A library with no res files gets neither a folder nor an NN number.
      if (l.res == null || files(l.res).isEmpty()) continue;
      // Two-digit running index: for example, the third library with resources becomes
      // res/03-name.
      Path out = work.resolve(String.format("res/%02d-%s", n++, l.name));
      rewriteTree(l.res, out);
      resDirs.add(out);
    }
    // Inserted at index 0 after the loop so that the app folder comes before every library folder
    // on the aapt command line.
    resDirs.add(0, appOut);
    // android: attrs the API-29 framework lacks: declared as private attrs named android_X
    StringBuilder compat = new StringBuilder("<resources>\n");
    // rewriteValues renamed each unknown android:X in a styleable to android_X; declaring it here
    // with a broad format gives that reference a definition.
    for (String a : missingAttrs) compat.append("  <attr name=\"android_").append(a)
        .append("\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>\n");
    // every @+id as a values id too: aapt2 accepts @id/x before the @+id/x that declares it, aapt1 doesn't
    for (String id : declaredIds) compat.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
    // Written only now, because missingAttrs and declaredIds are complete only after every tree
    // has been rewritten.
    Files.writeString(appOut.resolve("values/zz_compat.xml"), compat.append("</resources>\n"));

    // 3. pinned app R.java -> public.xml
    Path pinnedR = srcDir.resolve(appPackage.replace('.', '/') + "/R.java");
    // Pinned mode depends only on whether the hand-kept R.java exists; a null map later means the
    // app R class is generated instead.
    Map<String, String> pinned = Files.exists(pinnedR) ? parseRJava(pinnedR) : null;
    // Resource names are read from the original app res, not from the rewritten copy.
    if (pinned != null) writePublicXml(pinned, appRes, appOut.resolve("values/zz_public.xml"));

    // 4. aapt
    // android: attrs of the manifest that the API-29 framework lacks (dataExtractionRules ...) are
    // dropped for aapt only; Robolectric reads the manifest as written
    Path aaptManifest = work.resolve("AndroidManifest.xml");
    // Same filter as for layouts: each android:X attribute, with its leading whitespace, is
    // removed when X is not a framework attr.
    Files.writeString(aaptManifest, replaceAll(Files.readString(manifest), "\\s+android:(\\w+)=\"[^\"]*\"", m -> {
      if (frameworkAttrs.contains(m.group(1))) return m.group();
      warn("dropped android:" + m.group(1) + " in " + manifest); return "";
    }));
    // --output-text-symbols makes aapt write R.txt into work, and step 5 reads that file.
    List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "--auto-add-overlay",
        "--max-res-version", String.valueOf(maxRes), "-M", aaptManifest.toString(), "-I", framework,
        "-J", work.resolve("aapt-r").toString(), "--output-text-symbols", work.toString(), "-F", work.resolve("resources.ap_").toString()));
    for (Path d : resDirs) { cmd.add("-S"); cmd.add(d.toString()); }
    if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
    // Only the first 14 tokens go to the console, which stops just before -F; the full command
    // goes to aapt-command.txt.
    System.out.println("[android-res] " + cmd.stream().limit(14).collect(Collectors.joining(" "))
        + " ... (" + resDirs.size() + " -S dirs)");
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    // aapt's output goes to aapt.log; a nonzero exit stops the run through the exception thrown by
    // run.
    run(cmd, work.resolve("aapt.log"));

    // 5. R classes
    Map<String, String> table = readRTxt(work.resolve("R.txt"));
    // Seeded with the app package so that no library R is written for it; add returning false also
    // skips a second library with a package already handled.
    Set<String> done = new HashSet<>();
    done.add(appPackage);
    for (Lib l : libs) {
      if (l.rTxt == null || !done.add(l.pkg)) continue;
      // The library's own R.txt supplies only the names; the values come from the merged table, so
      // they match the ids in resources.ap_.
      Map<String, String> want = readRTxt(l.rTxt);
      if (want.isEmpty()) continue;
      Map<String, String> have = new LinkedHashMap<>();
      for (String k : want.keySet()) {
        String v = table.get(k);
        // A name aapt did not produce still gets a field so that library code compiles: an empty
        // array for array entries, 0 otherwise, plus a warning.
        if (v == null) { warn("no id for " + k + " (R of " + l.pkg + ")"); v = want.get(k).startsWith("{") ? "{ }" : "0"; }
        have.put(k, v);
      }
      writeR(gen, l.pkg, have);
    }
    // Without pinning, the whole merged table, including every library's resources, becomes the
    // app R class.
    if (pinned == null) writeR(gen, appPackage, table);
    else checkPinned(pinned, table, pinnedR);

    // 6. Robolectric build-system API file
    Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
    Files.createDirectories(cfg.getParent());
    // Points Robolectric at the original manifest, not the filtered aapt copy, and at the packaged
    // resources.
    Files.writeString(cfg, "android_merged_manifest=" + manifest + "\n"
        + "android_resource_apk=" + work.resolve("resources.ap_") + "\n"
        + "android_custom_package=" + appPackage + "\n");
    System.out.printf("[android-res] %d AARs, %d R classes, %d warnings (see %s), %d ms%n",
        libs.size(), rClasses, warnings, work.resolve("warnings.txt"),
        System.currentTimeMillis() - t0);
    // Written after the summary line; an earlier exception leaves no warnings.txt, since work was
    // cleared at the start.
    Files.write(work.resolve("warnings.txt"), warnLog);
  }

  /**
   * pkg is null when the AAR has no manifest; res and rTxt are null when absent or when keepRes is
   * false.
   */
  record Lib(String name, String pkg, Path res, Path rTxt) {}

  /**
   * Reads the AAR's entries once and handles each one by name, so the order of entries in the
   * archive does not matter.
   */
  static Lib unpack(Path aar, Path classesOut, Path workDir, boolean keepRes) throws IOException {
    String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
    Path dir = workDir.resolve(name);
    String pkg = null;
    Path res = null, rTxt = null;
    try (ZipFile z = new ZipFile(aar.toFile())) {
      for (ZipEntry e : Collections.list(z.entries())) {
        String en = e.getName();
        if (e.isDirectory()) continue;
        if (en.equals("AndroidManifest.xml")) pkg = match(new String(z.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8), "package=\"([^\"]+)\"");
        else if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) extractJar(z.getInputStream(e), classesOut, name);
        else if (keepRes && (en.startsWith("res/") || en.equals("R.txt"))) {
          // Normalizing and then checking the prefix rejects an entry such as res/../../x whose
          // path would leave the library's folder.
          Path t = dir.resolve(en).normalize();
          if (!t.startsWith(dir.normalize())) throw new IOException("entry outside " + dir + ": " + en + " in " + aar);
          Files.createDirectories(t.getParent());
          Files.copy(z.getInputStream(e), t, StandardCopyOption.REPLACE_EXISTING);
          // res is set to the res folder itself, not to the file, as soon as any res/ entry is
          // copied.
          if (en.equals("R.txt")) rTxt = t; else res = dir.resolve("res");
        }
      }
    }
    return new Lib(name, pkg, res, rTxt);
  }

  /**
   * Remembers which AAR first supplied each .kotlin_module path so a second one is reported; the
   * later copy still overwrites the file.
   */
  static Map<String, String> kotlinModules = new HashMap<>();

  /**
   * Extracts every jar into one shared tree, so a class present in two jars ends up as whichever
   * was extracted last.
   */
  static void extractJar(InputStream in, Path out, String from) throws IOException {
    try (ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        String en = e.getName();
        // Skips jar manifests, module descriptors and multi-release copies; only base entries are
        // merged.
        if (e.isDirectory() || en.equals("META-INF/MANIFEST.MF") || en.endsWith("module-info.class")
            || en.startsWith("META-INF/versions/")) continue;
        if (en.endsWith(".kotlin_module") && kotlinModules.put(en, from) != null) warn(en + " clashes: " + from);
        Path t = out.resolve(en).normalize();
        if (!t.startsWith(out.normalize())) throw new IOException("entry outside " + out + ": " + en + " from " + from);
        Files.createDirectories(t.getParent());
        // Copying from a ZipInputStream reads only up to the end of the current entry, so the loop
        // then moves on to the next one.
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  // ---------------------------------------------------------------- resource rewriting
  static void rewriteTree(Path src, Path out) throws Exception {
    // Mirrors src into out file by file. The folder decides the treatment: non-XML files are
    // copied, values XML goes through rewriteValues, and other XML is filtered and possibly split
    // into several files.
    for (Path f : files(src)) {
      Path rel = src.relativize(f);
      // Expects every file to sit inside a type folder such as layout or values-v21; a file
      // directly under res would have no parent here.
      String folder = rel.getParent().toString();
      // For example, drawable-v31 gives 31 and is skipped with the default maxRes of 29, while
      // drawable-v21 is kept; only a trailing -vNN counts.
      String v = match(folder, "-v(\\d+)$");
      if (v != null && Integer.parseInt(v) > maxRes) continue; // aapt would skip it too (--max-res-version)
      Path t = out.resolve(rel);
      Files.createDirectories(t.getParent());
      if (!f.toString().endsWith(".xml")) { Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING); continue; }
      String s = Files.readString(f);
      if (folder.startsWith("values")) {
        Files.writeString(t, rewriteValues(s, f));
      } else {
        s = expandMacros(s);
        // Ids are collected after macro expansion but before the attribute filter, so an @+id
        // inside a dropped attribute still ends up in declaredIds.
        Matcher ids = Pattern.compile("@\\+id/(\\w+)").matcher(s);
        while (ids.find()) declaredIds.add(ids.group(1));
        s = replaceAll(s, "\\s+android:(\\w+)=\"[^\"]*\"", m -> {
          if (frameworkAttrs.contains(m.group(1))) return m.group();
          warn("dropped android:" + m.group(1) + " in " + f); return "";
        });
        // A cheap substring test: only files that mention the aapt namespace and some :attr are
        // parsed as DOM.
        if (s.contains(AAPT_NS) && s.contains(":attr")) {
          // Resource type of the folder, e.g. drawable-v24 gives drawable, used to build the
          // @type/name references.
          String type = folder.replaceAll("-.*", "");
          // The base name without extension, so extracted files become name__0.xml, name__1.xml
          // and so on beside the original, which is written back under its own base name.
          String base = rel.getFileName().toString().replaceAll("\\..*", "");
          for (Map.Entry<String, String> e : extractInline(s, base, type).entrySet())
            Files.writeString(t.resolveSibling(e.getKey() + ".xml"), e.getValue());
        } else Files.writeString(t, s);
      }
    }
  }

  /**
   * Plain string rewrites applied in order: macro definitions are removed and uses expanded first,
   * so the tag and attribute patterns below see the final values.
   */
  static String rewriteValues(String s, Path f) {
    s = Pattern.compile("<macro\\s+name=\"[^\"]+\"\\s*>.*?</macro>", Pattern.DOTALL).matcher(s).replaceAll("");
    s = expandMacros(s);
    // aapt1 knows <item type="id">, not <id>
    s = s.replaceAll("<id(\\s[^>]*?)\\s*/>", "<item type=\"id\"$1/>");
    // Covers the empty-body form; an <id> that has text content matches neither pattern and stays
    // as it is.
    s = s.replaceAll("<id(\\s[^>]*?)>\\s*</id>", "<item type=\"id\"$1/>");
    // aapt1 allows a fraction in a dimen only through <item format="fraction">
    s = s.replaceAll("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>",
        "<item name=\"$1\" type=\"dimen\" format=\"fraction\">$2</item>");
    // android: attrs in styleables: no format=, and unknown ones become private android_X
    s = replaceAll(s, "<attr\\b[^>]*>", m -> {
      // For example, <attr name="android:foo" format="string"/> loses its format=, and when foo is
      // not a framework attr it becomes <attr name="android_foo"/> and foo is added to
      // missingAttrs.
      String tag = m.group();
      String a = match(tag, "name=\"android:(\\w+)\"");
      // Tags without an android: name, such as the app's own attrs, pass unchanged.
      if (a == null) return tag;
      tag = tag.replaceAll("\\s+format=\"[^\"]*\"", "");
      if (frameworkAttrs.contains(a)) return tag;
      missingAttrs.add(a);
      warn("styleable attr android:" + a + " -> android_" + a + " in " + f);
      return tag.replace("android:" + a, "android_" + a);
    });
    // style items for unknown android: attrs are dropped
    s = replaceAll(s, "(?s)<item\\s+name=\"android:(\\w+)\"[^>]*?(/>|>.*?</item>)", m -> {
      // (?s) lets an item body span lines; the self-closing and body forms are both removed whole,
      // e.g. <item name="android:foo">x</item> disappears when foo is unknown.
      if (frameworkAttrs.contains(m.group(1))) return m.group();
      warn("dropped style item android:" + m.group(1) + " in " + f); return "";
    });
    return s;
  }

  static String expandMacros(String s) {
    if (!s.contains("@macro/")) return s;
    return replaceAll(s, "@macro/(\\w+)", m -> {
      String v = macros.get(m.group(1));
      if (v == null) { warn("unknown macro " + m.group()); return m.group(); }
      return v;
    });
  }

  /** aapt2's inline XML (&lt;aapt:attr name="android:drawable"&gt;&lt;vector/&gt;&lt;/aapt:attr&gt;) to files. */
  static Map<String, String> extractInline(String xml, String base, String type) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness is required for getElementsByTagNameNS and lookupNamespaceURI in extract
    // to resolve prefixes.
    f.setNamespaceAware(true);
    DocumentBuilder b = f.newDocumentBuilder();
    Document doc = b.parse(new InputSource(new StringReader(xml)));
    Map<String, String> out = new LinkedHashMap<>();
    // One array shared by every recursion level keeps numbers unique across nesting: an inline
    // drawable holding another inline one yields base__0 and base__1.
    int[] counter = {0};
    // The top document is stored under base itself.
    extract(doc, b, base, base, type, out, counter);
    return out;
  }

  /**
   * Repeatedly takes the first remaining aapt:attr, cuts it out, makes its first element child a
   * new document, recurses into it, and points the parent at it through an attribute; finally
   * serializes what is left under name.
   */
  static void extract(Document doc, DocumentBuilder b, String name, String base, String type,
                      Map<String, String> out, int[] counter) throws Exception {
    Node n;
    // The list is fetched again each round because the last removal changed the tree; the loop
    // ends when no aapt:attr is left.
    while ((n = doc.getElementsByTagNameNS(AAPT_NS, "attr").item(0)) != null) {
      Element a = (Element) n;
      Element child = null;
      for (Node c = a.getFirstChild(); c != null; c = c.getNextSibling())
        if (c instanceof Element) { child = (Element) c; break; }
      Element parent = (Element) a.getParentNode();
      parent.removeChild(a);
      // An aapt:attr with no element child is removed without setting any attribute or using up a
      // number.
      if (child == null) continue;
      // Numbers always build on the top-level base, not on the nested name, so a nested file is
      // base__1 rather than base__0__0.
      String newName = base + "__" + counter[0]++;
      Document nd = b.newDocument();
      Element root = (Element) nd.importNode(child, true);
      nd.appendChild(root);
      // Copies the namespace declarations of the source root so that prefixes such as android:
      // inside the extracted element stay bound in its own file; a declaration the child already
      // has is kept.
      NamedNodeMap ra = doc.getDocumentElement().getAttributes();
      for (int i = 0; i < ra.getLength(); i++) {
        Attr x = (Attr) ra.item(i);
        if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(x.getNamespaceURI()) && !root.hasAttribute(x.getName()))
          root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, x.getName(), x.getValue());
      }
      // The recursion handles aapt:attr nested inside the extracted element and stores its file
      // under newName before the parent's reference is set.
      extract(nd, b, newName, base, type, out, counter);
      String attrName = a.getAttribute("name");
      int c = attrName.indexOf(':');
      // The prefix of the name, e.g. android in android:drawable, is resolved on the parent
      // element; an unprefixed name gets no namespace.
      String ns = c < 0 ? null : parent.lookupNamespaceURI(attrName.substring(0, c));
      // For example, an inline drawable in drawable/icon.xml becomes
      // android:drawable="@drawable/icon__0".
      parent.setAttributeNS(ns, attrName, "@" + type + "/" + newName);
    }
    // The identity Transformer writes the remaining document in UTF-8 together with an XML
    // declaration.
    Transformer t = TransformerFactory.newInstance().newTransformer();
    t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
    StringWriter w = new StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(w));
    out.put(name, w.toString());
  }

  // ---------------------------------------------------------------- R classes
  /** key "type/name" -> value ("0x7f..." or "{ ... }" or an index). */
  static Map<String, String> readRTxt(Path p) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    for (String line : Files.readAllLines(p)) {
      // A line has four words: value type, resource type, name, value; e.g. 'int string app_name
      // <id>' gives string/app_name. The limit of 4 keeps an array value such as '{ a, b }' whole,
      // and shorter lines are skipped.
      String[] w = line.trim().split("\\s+", 4);
      if (w.length == 4) m.put(w[1] + "/" + w[2], w[3]);
    }
    return m;
  }

  static void writeR(Path gen, String pkg, Map<String, String> entries) throws IOException {
    // The TreeMap orders nested classes by type name, while fields keep the order of the entries.
    Map<String, StringBuilder> byType = new TreeMap<>();
    for (Map.Entry<String, String> e : entries.entrySet()) {
      String[] k = e.getKey().split("/", 2);
      // A value starting with '{' becomes an int[] field; everything else, including styleable
      // indexes, becomes an int.
      boolean arr = e.getValue().startsWith("{");
      byType.computeIfAbsent(k[0], x -> new StringBuilder()).append("    public static final int")
          .append(arr ? "[] " : " ").append(k[1]).append(" = ").append(e.getValue()).append(";\n");
    }
    StringBuilder sb = new StringBuilder("package " + pkg + ";\n\n/** Generated by tools/AndroidRes.java. */\npublic final class R {\n");
    for (Map.Entry<String, StringBuilder> e : byType.entrySet())
      sb.append("  public static final class ").append(e.getKey()).append(" {\n").append(e.getValue()).append("  }\n");
    rClasses++;
    Path f = gen.resolve(pkg.replace('.', '/') + "/R.java");
    Files.createDirectories(f.getParent());
    Files.writeString(f, sb.append("}\n"));
  }

  /** "type/field" -> "0x7f..." from a hand-kept R.java. */
  static Map<String, String> parseRJava(Path p) throws IOException {
    Map<String, String> m = new LinkedHashMap<>();
    String type = null;
    for (String line : Files.readAllLines(p)) {
      // A line-based scan: the last class name seen sets the type of the fields that follow, so
      // each nested class needs its own line before its fields.
      String c = match(line, "class\\s+(\\w+)");
      if (c != null) type = c;
      // Only hex-valued int fields are pinned; int[] fields and decimal indexes do not match and
      // are left to aapt. Values are lowercased before being written to public.xml.
      Matcher f = Pattern.compile("static\\s+(?:final\\s+)?int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(line);
      if (f.find()) m.put(type + "/" + f.group(1), f.group(2).toLowerCase());
    }
    return m;
  }

  /** public.xml for the pinned ids of resources the app's res/ defines (R field name -> real name). */
  static void writePublicXml(Map<String, String> pinned, Path appRes, Path out) throws IOException {
    // R field names have '_' where resource names have '.', ':' or '-', so this map turns each
    // field key back into the real name; e.g. the style Theme.App is keyed style/Theme_App.
    Map<String, String> defined = new HashMap<>(); // "type/field" -> real name
    if (Files.isDirectory(appRes)) for (Path f : files(appRes)) {
      String folder = f.getParent().getFileName().toString(), type = folder.replaceAll("-.*", "");
      // Non-XML files contribute only their file name; their content is not scanned for ids.
      String s = f.toString().endsWith(".xml") ? Files.readString(f) : "";
      if (type.equals("values")) {
        Matcher m = Pattern.compile("<(\\w[\\w-]*)\\b([^>]*?)\\bname=\"([^\"]+)\"").matcher(s);
        while (m.find()) {
          String tag = m.group(1), t = match(m.group(2), "type=\"(\\w+)\"");
          // An <item> counts only when it has a type=, which then becomes the resource type; e.g.
          // <item type="id" name="x"/> gives id/x.
          if (tag.equals("item")) { if (t == null) continue; tag = t; }
          // string-array, integer-array and similar tags all map to the array type.
          if (tag.endsWith("-array")) tag = "array";
          // These tags are skipped: their name= is not taken as a resource of a type named after
          // the tag.
          if (Set.of("public", "declare-styleable", "enum", "flag", "macro").contains(tag)) continue;
          defined.put(tag + "/" + m.group(3).replaceAll("[.:-]", "_"), m.group(3));
        }
      } else {
        // Other folders are keyed by folder type and file name, e.g. layout-land/main.xml gives
        // layout/main.
        String name = f.getFileName().toString().replaceAll("\\..*", "");
        defined.put(type + "/" + name, name);
      }
      Matcher ids = Pattern.compile("@\\+id/(\\w+)").matcher(s);
      while (ids.find()) defined.put("id/" + ids.group(1), ids.group(1));
    }
    StringBuilder sb = new StringBuilder("<resources>\n");
    int skipped = 0;
    for (Map.Entry<String, String> e : pinned.entrySet()) {
      String real = defined.get(e.getKey());
      // Pinned fields without a matching resource are warned about and left out of public.xml.
      if (real == null) { skipped++; warn("pinned " + e.getKey() + " is not defined in " + appRes); continue; }
      // The type comes from the R key and the name from res: style/Theme_App becomes <public
      // type="style" name="Theme.App" id=.../>.
      sb.append("  <public type=\"").append(e.getKey().split("/")[0]).append("\" name=\"").append(real)
          .append("\" id=\"").append(e.getValue()).append("\"/>\n");
    }
    Files.writeString(out, sb.append("</resources>\n"));
    System.out.printf("[android-res] public.xml: %d pinned ids, %d not defined in res/%n", pinned.size() - skipped, skipped);
  }

  /**
   * Names missing from aapt's table are ignored and only differing values count; every mismatch is
   * printed before the single failure.
   */
  static void checkPinned(Map<String, String> pinned, Map<String, String> table, Path pinnedR) {
    int bad = 0;
    for (Map.Entry<String, String> e : pinned.entrySet()) {
      String v = table.get(e.getKey());
      if (v != null && !v.equalsIgnoreCase(e.getValue())) { bad++; System.err.println("[android-res] " + e.getKey() + " is " + v + " in aapt's table, " + e.getValue() + " in " + pinnedR); }
    }
    if (bad > 0) throw new IllegalStateException(bad + " pinned ids differ from aapt's table");
  }

  // ---------------------------------------------------------------- helpers
  static List<String> warnLog = new ArrayList<>();
  /**
   * Warnings are only collected here and printed nowhere; main writes them to warnings.txt at the
   * end.
   */
  static void warn(String s) { warnings++; warnLog.add(s); }

  /**
   * Returns group 1 of the first match, or null; every pattern passed in must have a group.
   */
  static String match(String s, String re) {
    Matcher m = Pattern.compile(re).matcher(s);
    return m.find() ? m.group(1) : null;
  }

  /**
   * Unlike String.replaceAll, computes each replacement with f and quotes it, so a '$' or '\' in a
   * macro body or attribute is inserted literally.
   */
  static String replaceAll(String s, String re, java.util.function.Function<Matcher, String> f) {
    Matcher m = Pattern.compile(re).matcher(s);
    StringBuilder sb = new StringBuilder();
    while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(f.apply(m)));
    return m.appendTail(sb).toString();
  }

  /**
   * Only direct children, filtered by suffix and sorted; a missing directory gives an empty list
   * instead of an error.
   */
  static List<Path> list(Path dir, String ext) throws IOException {
    if (!Files.isDirectory(dir)) return List.of();
    try (Stream<Path> s = Files.list(dir)) { return s.filter(p -> p.toString().endsWith(ext)).sorted().toList(); }
  }

  /**
   * Every regular file below dir, sorted by path so that processing order is stable.
   */
  static List<Path> files(Path dir) throws IOException {
    try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().toList(); }
  }

  static void deleteTree(Path p) throws IOException {
    if (!Files.exists(p)) return;
    // Reverse order places children before their directory, so each directory is already empty
    // when it is deleted.
    try (Stream<Path> s = Files.walk(p)) { for (Path x : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(x); }
  }

  static String run(List<String> cmd, Path log) throws Exception {
    // stderr is merged into stdout so one read drains the process; reading everything before
    // waitFor keeps a full pipe from blocking it.
    Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int rc = p.waitFor();
    if (log != null) Files.writeString(log, out);
    if (rc != 0) {
      // On failure, lines starting with 'max res' are left out of the console output; the log file
      // keeps them.
      System.err.println(out.lines().filter(l -> !l.startsWith("max res")).collect(Collectors.joining("\n")));
      // The message names the program and its first argument, e.g. 'aapt package failed (1)'.
      throw new IllegalStateException(cmd.get(0) + " " + cmd.get(1) + " failed (" + rc + ")");
    }
    return out;
  }
}
