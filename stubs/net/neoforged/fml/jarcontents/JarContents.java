/* Stand-in for FML's mod file contents (host stub for building and testing hpslib; not the loader's code). */
package net.neoforged.fml.jarcontents;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Reads a path from a jar or a folder; null when it is absent. */
public class JarContents {
    private final Path root;

    public JarContents(Path root) {
        this.root = root;
    }

    public byte[] readFile(String relativePath) throws IOException {
        if (Files.isDirectory(root)) {
            Path file = root.resolve(relativePath);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        try (ZipFile zip = new ZipFile(root.toFile())) {
            ZipEntry entry = zip.getEntry(relativePath);
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        }
    }
}
