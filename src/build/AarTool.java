/*
 * Unpacks each AAR listed in target/aars-compile.txt and target/aars-test.txt, links resources
 * with aapt, then writes a test config that points at the result. main runs everything in a fixed
 * order: it reads the two lists, then clears and refills target/aars through expand. expand sends
 * jar classes to unjar and copies res/, the manifest and R.txt aside. main then builds one aapt
 * command, and writes the properties file only after aapt succeeds. manifestPackage reads the
 * package of each AAR that has a non-empty R.txt, and of the app manifest. deleteTree empties
 * output folders so files from an earlier run do not linger.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven in generate-sources: puts the classes of each AAR dependency on the class path (compile
 * AARs into target/classes, test-only AARs into target/test-classes), links the app's and the libraries' resources
 * with Debian's aapt into R.java and target/resources.ap_, and writes Robolectric's test_config.properties.
 *
 * Usage: java src/build/AarTool.java PROJECT_DIR TARGET_DIR FRAMEWORK_RES_APK
 */
public class AarTool {
    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]).toAbsolutePath();
        Path target = Path.of(args[1]).toAbsolutePath();
        String frameworkRes = args[2];
        List<String> compileAars = readList(target.resolve("aars-compile.txt"));
        List<String> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is expanded only once, as a compile AAR, so its classes go to
        // target/classes and its resources are linked.
        testAars.removeAll(compileAars);

        Path aarDir = target.resolve("aars");
        // Cleared first so that folders of AARs dropped since the last run are not left behind.
        deleteTree(aarDir);
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        // One counter runs across both loops, so every AAR gets its own prefixed folder even when
        // two AAR files share a name, e.g. 00-core.aar and 01-core.aar.
        int index = 0;
        for (String aar : compileAars) {
            Path dir = aarDir.resolve(String.format("%02d-%s", index++, Path.of(aar).getFileName()));
            expand(aar, dir, target.resolve("classes"));
            // Only compile AARs that ship a res folder add an -S folder; test AARs never add
            // resources.
            if (Files.isDirectory(dir.resolve("res"))) {
                resDirs.add(dir.resolve("res").toString());
            }
            Path rTxt = dir.resolve("R.txt");
            // Only AARs with a non-empty R.txt put their package into --extra-packages, so aapt
            // writes an R class for that package too. The set drops duplicates and keeps
            // first-seen order.
            if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
                packages.add(manifestPackage(dir.resolve("AndroidManifest.xml")));
            }
        }
        for (String aar : testAars) {
            expand(aar, aarDir.resolve(String.format("%02d-%s", index++, Path.of(aar).getFileName())),
                    target.resolve("test-classes"));
        }

        Path manifest = project.resolve("src/main/AndroidManifest.xml");
        Path rDir = target.resolve("generated-sources/r");
        // R.java files from a previous run are removed, so R classes of packages no longer listed
        // do not stay in the generated sources.
        deleteTree(rDir);
        Files.createDirectories(rDir);
        Path apk = target.resolve("resources.ap_");
        // -f overwrites resources.ap_ and -m makes package folders under -J. --auto-add-overlay
        // lets the later -S folders add resources that src/main/res does not declare. The app's
        // res comes first, and aapt takes the first match from left to right, so on a clash the
        // app's value wins.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", rDir.toString(), "-F", apk.toString(),
                "-S", project.resolve("src/main/res").toString()));
        for (String res : resDirs) {
            command.add("-S");
            command.add(res);
        }
        Path assets = project.resolve("src/main/assets");
        if (Files.isDirectory(assets)) {
            command.add("-A");
            command.add(assets.toString());
        }
        // The app's own package already gets its R class from -M, so it is taken out of the extra
        // list.
        packages.remove(manifestPackage(manifest));
        if (!packages.isEmpty()) {
            command.add("--extra-packages");
            command.add(String.join(":", packages));
        }
        // inheritIO sends aapt's output to this build's console. Any non-zero exit stops the build
        // before a config that names a stale resources.ap_ is written.
        Process aapt = new ProcessBuilder(command).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + String.join(" ", command));
        }

        // Written under test-classes so that Robolectric finds it on the test class path. The
        // three keys name the app manifest, the linked resource package and the app's package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.write(config, List.of(
                "android_merged_manifest=" + manifest,
                "android_resource_apk=" + apk,
                "android_custom_package=" + manifestPackage(manifest)), StandardCharsets.UTF_8);
    }

    /**
     * Splits the file's contents on the platform path separator and drops empty pieces, so an
     * empty file gives an empty list. The file must exist.
     */
    private static List<String> readList(Path file) throws IOException {
        List<String> list = new ArrayList<>();
        for (String entry : Files.readString(file).trim().split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                list.add(entry);
            }
        }
        return list;
    }

    /** Unpacks an AAR into dir, and its classes.jar and libs/*.jar into classesDir. */
    private static void expand(String aar, Path dir, Path classesDir) throws IOException {
        try (ZipFile zip = new ZipFile(aar)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory()) {
                    continue;
                }
                String name = entry.getName();
                try (InputStream in = zip.getInputStream(entry)) {
                    if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                        unjar(in, classesDir);
                    } else if (name.startsWith("res/") || name.equals("AndroidManifest.xml") || name.equals("R.txt")) {
                        Path out = dir.resolve(name);
                        Files.createDirectories(out.getParent());
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /**
     * Reads a nested jar straight from the AAR entry stream and copies only its .class files,
     * keeping their package paths under classesDir; the caller's try block closes the underlying
     * stream.
     */
    private static void unjar(InputStream jar, Path classesDir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
            if (entry.isDirectory() || !entry.getName().endsWith(".class")) {
                continue;
            }
            Path out = classesDir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            try (OutputStream os = Files.newOutputStream(out)) {
                // transferTo stops at the end of the current zip entry, so each file gets only its
                // own bytes. Files.newOutputStream truncates an existing file first.
                in.transferTo(os);
            }
        }
    }

    private static String manifestPackage(Path manifest) throws IOException {
        // Takes the first package="…" attribute found anywhere in the manifest text; a manifest
        // without one stops the build.
        Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
        if (!m.find()) {
            throw new IllegalStateException("no package in " + manifest);
        }
        return m.group(1);
    }

    private static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                // Reverse path order puts every child before its parent, so each folder is already
                // empty when it is deleted.
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }
}
