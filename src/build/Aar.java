/*
 * Unpacks the Android library archives listed for one pass, named by the first argument, into
 * target/classes for "main" and target/test-classes otherwise. Only the main pass also extracts
 * their resources, runs aapt over app and library resources to write R sources and a resource
 * package, and then deletes each generated source that src/main/java also holds.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/** Build helper: expands AAR classes onto the class path; for "main" also runs aapt over the app and AAR resources. */
public class Aar {
    public static void main(String[] a) throws Exception {
        boolean main = a[0].equals("main");
        Path t = Path.of("target"), res = t.resolve("aar/res"), gen = t.resolve("generated-sources/r");
        Path out = t.resolve(main ? "classes" : "test-classes");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "--non-constant-id", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"));
        StringJoiner pkgs = new StringJoiner(":");
        // Clearing first stops resources of archives that are no longer listed from lingering.
        if (main) { del(res); del(gen); }
        List<Path> aars;
        // Sorted, so that when archives share a class file, the later name always wins the
        // overwrite in unjar.
        try (var s = Files.list(t.resolve("aar/" + a[0]))) { aars = s.sorted().toList(); }
        for (Path p : aars) {
            // A test archive that is also listed for main is skipped, because the main pass
            // already copies its classes to target/classes.
            if (!main && Files.exists(t.resolve("aar/main").resolve(p.getFileName()))) continue;
            Path r = res.resolve(p.getFileName().toString());
            String pkg = null;
            try (ZipFile z = new ZipFile(p.toFile())) {
                for (ZipEntry e : Collections.list(z.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || n.startsWith("libs/") && n.endsWith(".jar")) {
                        unjar(z.getInputStream(e), out);
                    } else if (main && n.startsWith("res/")) {
                        byte[] b = z.getInputStream(e).readAllBytes();
                        // In values files an empty <id name="x"/> becomes <item type="id"
                        // name="x"/>, and an empty android:lStar attribute declaration is dropped.
                        if (n.startsWith("res/values")) b = new String(b, "UTF-8")
                            .replaceAll("<id name=(\"[^\"]*\")\\s*/>", "<item type=\"id\" name=$1/>")
                            .replaceAll("<attr name=\"android:lStar\"\\s*/>", "").getBytes("UTF-8");
                        Files.createDirectories(r.resolve(n).getParent());
                        Files.write(r.resolve(n), b);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(z.getInputStream(e).readAllBytes(), "UTF-8"));
                        if (m.find()) pkg = m.group(1);
                    }
                }
            }
            // Only archives that wrote resource files get an -S entry and a place in
            // --extra-packages, which makes aapt write an R class for their package too.
            if (main && Files.isDirectory(r)) { cmd.add("-S"); cmd.add(r.resolve("res").toString()); pkgs.add(pkg); }
        }
        if (!main) return;
        if (Files.isDirectory(Path.of("src/main/assets"))) cmd.addAll(List.of("-A", "src/main/assets"));
        Files.createDirectories(gen);
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "--extra-packages", pkgs.toString(),
            "-J", gen.toString(), "-F", t.resolve("zenmera.ap_").toString()));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) System.exit(1);
        try (var s = Files.walk(gen)) {
            for (Path f : s.filter(Files::isRegularFile).toList())
                if (Files.exists(Path.of("src/main/java").resolve(gen.relativize(f).toString()))) Files.delete(f);
        }
    }

    static void unjar(InputStream in, Path out) throws IOException {
        ZipInputStream z = new ZipInputStream(in);
        // Reads the nested jar as a stream, so it is never written to disk, and each file entry
        // overwrites any earlier copy.
        for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
            if (e.isDirectory()) continue;
            Path f = out.resolve(e.getName());
            Files.createDirectories(f.getParent());
            Files.copy(z, f, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    static void del(Path p) throws IOException {
        if (!Files.exists(p)) return;
        // Reverse order deletes children before their directories.
        try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
    }
}
