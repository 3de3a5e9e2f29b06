package com.norvatia.ml.wrapper.storage;

import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;

/**
 * The object store behind Storage.STRATUS. It keeps each model's zip (MLFiles.getModelZipPath) and
 * properties (MLFiles.getPropertiesPath): persist sends the local file, fetch brings it back to the
 * same local path. The implementation is the class that the setting ml.storage.handler (a system
 * property) names.
 */
public interface FileStorageHandler {

    void fetchModel(String modelId, String zuid) throws MLException;

    void fetchProperty(String modelId, String zuid) throws MLException;

    void persistModel(String modelId, String zuid) throws MLException;

    void persistProperty(String modelId, String zuid) throws MLException;

    void deleteModel(String modelId, String zuid) throws MLException;

    void deleteProperty(String modelId, String zuid) throws MLException;

    static FileStorageHandler getImplementation() throws MLException {
        String className = System.getProperty("ml.storage.handler");
        if (className == null) {
            throw new MLException(StatusCode.INTERNAL_SERVER_ERROR, "Set ml.storage.handler to the object store's handler class", null);
        }
        try {
            return (FileStorageHandler) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MLException("Object store handler cannot be created: " + className, e);
        }
    }
}
