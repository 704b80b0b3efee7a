// Unpacks each AAR's classes.jar: target/aar/main into target/classes, the test-only ones into
// target/test-classes. Maven itself puts no AAR on a class path.
import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

public class UnpackAars {
    public static void main(String[] args) throws IOException {
        Path target = Paths.get(args[0]);
        unpack(target.resolve("aar/main"), target.resolve("classes"), null);
        // Passing aar/main as skip leaves out any test AAR whose file name is also a main AAR,
        // since its classes already sit in classes.
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), target.resolve("aar/main"));
    }

    static void unpack(Path aars, Path into, Path skip) throws IOException {
        // Null when the folder does not exist, so a build with no AARs of that kind does nothing.
        File[] files = aars.toFile().listFiles();
        if (files == null) return;
        for (File aar : files) {
            if (skip != null && Files.exists(skip.resolve(aar.getName()))) continue;
            try (ZipFile zip = new ZipFile(aar)) {
                ZipEntry jar = zip.getEntry("classes.jar");
                if (jar == null) continue;
                // classes.jar is read as a zip stream straight from the AAR, never extracted to
                // disk.
                try (ZipInputStream in = new ZipInputStream(zip.getInputStream(jar))) {
                    for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                        Path out = into.resolve(e.getName());
                        if (e.isDirectory()) continue;
                        Files.createDirectories(out.getParent());
                        // Copies only the current entry's bytes, and a later AAR's class at the
                        // same path overwrites an earlier one.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
