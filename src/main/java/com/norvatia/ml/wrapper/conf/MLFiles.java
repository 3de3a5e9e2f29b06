package com.norvatia.ml.wrapper.conf;

import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

/**
 * Paths of a model's local files. Each model has the folder &lt;base&gt;/&lt;modelId&gt;, holding its
 * properties, its "model" folder with the model files, and model.zip of that folder. The base
 * folder is the setting ml.files.base (a system property), by default ml-files in the temporary
 * folder.
 */
public final class MLFiles {

    private MLFiles() {
    }

    public static String getModelFolderPath(String modelId) {
        return System.getProperty("ml.files.base", System.getProperty("java.io.tmpdir") + File.separator + "ml-files")
                + File.separator + modelId;
    }

    public static String getModelModelFolderPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName();
    }

    public static String getModelZipPath(String modelId) {
        return getModelModelFolderPath(modelId) + ".zip";
    }

    public static String getPropertiesPath(String modelId) {
        return getModelFolderPath(modelId) + File.separator + "properties.json";
    }

    public static String getEMAModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "ema.model";
    }

    public static String getMatrixSketchingModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "matrixsketching.model";
    }

    public static String getMarkovChainsModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "markovchains.model";
    }

    public static String getOutagePredictionModelPath(String modelId) {
        return getModelModelFolderPath(modelId) + File.separator + "outageprediction.model";
    }
}
