/*
 * Stand-in for the host platform: the file service, keeping files under a local folder (the
 * setting kd.fileservice.dir, by default kd-fileservice in the temp folder).
 */
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileService {

    private final Path root = Paths.get(System.getProperty("kd.fileservice.dir",
            Paths.get(System.getProperty("java.io.tmpdir"), "kd-fileservice").toString()));

    private Path file(String path) {
        return root.resolve(path.replaceFirst("^/+", "")).normalize();
    }

    /** Writes the file and returns its path. */
    public String upload(FileItem item) {
        try {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
