package com.norvatia.stubs.ml;

import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * STAND-IN for the object store behind Storage.STRATUS, which can't be had here. It keeps each
 * user's (zuid's) model zips and properties files in a local folder, the setting ml.objectstore.dir
 * (a system property, by default ml-objectstore in the temporary folder), and refuses with
 * BAD_REQUEST a fetch of what it does not hold. Select it with
 * -Dml.storage.handler=com.norvatia.stubs.ml.LocalObjectStore.
 */
public class LocalObjectStore implements FileStorageHandler {

    private static Path stored(String modelId, String zuid, String suffix) {
        String root = System.getProperty("ml.objectstore.dir", System.getProperty("java.io.tmpdir") + File.separator + "ml-objectstore");
        return Paths.get(root, String.valueOf(zuid), modelId + suffix);
    }

    private static void copy(Path from, Path to) throws MLException {
        if (!Files.isRegularFile(from)) {
            throw new MLException(StatusCode.BAD_REQUEST, "Object store holds no " + from.getFileName(), null);
        }
        try {
            Files.createDirectories(to.getParent());
            Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new MLException("Object store copy failed: " + from.getFileName(), e);
        }
    }

    private static void delete(Path path) throws MLException {
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            throw new MLException("Object store delete failed: " + path.getFileName(), e);
        }
    }

    @Override
    public void fetchModel(String modelId, String zuid) throws MLException {
        copy(stored(modelId, zuid, ".zip"), Paths.get(MLFiles.getModelZipPath(modelId)));
    }

    @Override
    public void fetchProperty(String modelId, String zuid) throws MLException {
        copy(stored(modelId, zuid, ".properties.json"), Paths.get(MLFiles.getPropertiesPath(modelId)));
    }

    @Override
    public void persistModel(String modelId, String zuid) throws MLException {
        copy(Paths.get(MLFiles.getModelZipPath(modelId)), stored(modelId, zuid, ".zip"));
    }

    @Override
    public void persistProperty(String modelId, String zuid) throws MLException {
        copy(Paths.get(MLFiles.getPropertiesPath(modelId)), stored(modelId, zuid, ".properties.json"));
    }

    @Override
    public void deleteModel(String modelId, String zuid) throws MLException {
        delete(stored(modelId, zuid, ".zip"));
    }

    @Override
    public void deleteProperty(String modelId, String zuid) throws MLException {
        delete(stored(modelId, zuid, ".properties.json"));
    }
}
