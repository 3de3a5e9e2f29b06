/*
 * Moves model folders and files between disk and the forms the storage code needs: a folder is
 * zipped with names relative to itself and unzipped back into the same layout, properties are read
 * and written as UTF-8 JSON text, and deletes are quiet about missing files. Every IOException is
 * wrapped in an MLException with the default server-error status and the path in its message.
 */
package com.norvatia.ml.wrapper.util;

import com.norvatia.ml.wrapper.exception.MLException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * File helpers for model folders: zip and unzip, JSON files, plain writes and deletes.
 */
public final class FileUtils {

    /**
     * Names of the fixed files and folders of a model.
     */
    public enum Filename {
        /**
         * MLFiles places this folder name under each model's folder, so renaming it changes where
         * models are zipped from and unzipped to.
         */
        MODEL_DIR("model");

        private final String name;

        Filename(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private FileUtils() {
    }

    /**
     * Zips the contents of a folder, with entry names relative to it.
     */
    public static void zipFolder(String folderPath, String zipPath) throws MLException {
        Path folder = Paths.get(folderPath);
        try (Stream<Path> walk = Files.walk(folder)) {
            // The file list is gathered before the zip stream is opened, so the archive being
            // written is never among the entries; only regular files are kept, so empty subfolders
            // are not stored.
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(Paths.get(zipPath)))) {
                for (Path file : files) {
                    // A file at <folder>/sub/a.bin becomes the entry "sub/a.bin"; backslashes are
                    // turned into the '/' separator that zip entry names use.
                    zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new MLException("Model folder cannot be zipped: " + folderPath, e);
        }
    }

    /**
     * Unzips an archive into a folder, creating it.
     */
    public static void unzipFolder(String zipPath, String folderPath) throws MLException {
        Path folder = Paths.get(folderPath);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(zipPath)))) {
            // The target folder is created before any entry is read, so even an archive with no
            // entries leaves an existing folder behind.
            Files.createDirectories(folder);
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                Path target = folder.resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                } else {
                    // Archives written by zipFolder have no directory entries, so each file's
                    // parent folders are created here.
                    Files.createDirectories(target.getParent());
                    try (OutputStream out = Files.newOutputStream(target)) {
                        // Copies only the bytes of the current entry; the next getNextEntry call
                        // moves on to the following one.
                        zip.transferTo(out);
                    }
                }
            }
        } catch (IOException e) {
            throw new MLException("Model archive cannot be unzipped: " + zipPath, e);
        }
    }

    public static JSONObject convertFileToJson(String filePath) throws MLException {
        try {
            // The whole file is read as UTF-8; text that is not a JSON object raises org.json's
            // unchecked JSONException instead of an MLException.
            return new JSONObject(new String(Files.readAllBytes(Paths.get(filePath)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MLException("File cannot be read: " + filePath, e);
        }
    }

    /**
     * Writes the text to the file, creating its parent folders.
     */
    public static void writeStringAsFile(String content, String filePath) throws MLException {
        try {
            Path path = Paths.get(filePath);
            // A bare file name has no parent, and creating folders is then skipped.
            if (path.getParent() != null) {
                Files.createDirectories(path.getParent());
            }
            // An existing file is truncated and overwritten, not appended to.
            Files.write(path, content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new MLException("File cannot be written: " + filePath, e);
        }
    }

    public static void deleteFile(String filePath) throws MLException {
        try {
            // A file that is already gone is not an error.
            Files.deleteIfExists(Paths.get(filePath));
        } catch (IOException e) {
            throw new MLException("File cannot be deleted: " + filePath, e);
        }
    }
}
