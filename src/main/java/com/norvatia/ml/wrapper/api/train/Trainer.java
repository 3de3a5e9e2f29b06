package com.norvatia.ml.wrapper.api.train;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

import org.json.JSONObject;

/**
 * Trains, updates and deletes models. By default a model is written as files into its model
 * folder, zipped and kept with its properties in the object store behind FileStorageHandler;
 * algorithms that keep models elsewhere override train, update and delete.
 */
public abstract class Trainer {

    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage)
            throws MLException {
        ModelKey modelKey = trainerParams.getModelKey();
        JSONObject modelInfo = createModel(trainerParams, algorithmParams);
        writeProperties(trainerParams, algorithmParams, modelInfo);
        String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
        FileUtils.zipFolder(modelDir, modelDir + ".zip");
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
        impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
        return new JSONObject().put("modelId", modelKey.getModelId());
    }

    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType,
            Storage storage) throws MLException {
        ModelKey modelKey = updateParams.getModelKey();
        String modelId = modelKey.getModelId();
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.fetchModel(modelId, modelKey.getZUID());
        impl.fetchProperty(modelId, modelKey.getZUID());
        checkAlgorithmMisMatch(modelKey);
        String modelDir = MLFiles.getModelModelFolderPath(modelId);
        FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), modelDir);
        updateModel(updateParams, algorithmParams);
        FileUtils.zipFolder(modelDir, modelDir + ".zip");
        impl.persistModel(modelId, modelKey.getZUID());
        return new JSONObject();
    }

    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage)
            throws MLException {
        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.deleteModel(modelKey.getModelId(), modelKey.getZUID());
        impl.deleteProperty(modelKey.getModelId(), modelKey.getZUID());
        return new JSONObject().put("message", "Model deleted");
    }

    /**
     * Writes the model's files into its model folder.
     */
    protected abstract JSONObject createModel(TrainerParameters trainerParameters,
            AlgorithmParameters algorithmParameters) throws MLException;

    /**
     * Changes the model's files in its model folder; by default the model is made anew from the
     * update's data.
     */
    protected JSONObject updateModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters)
            throws MLException {
        return createModel(trainerParameters, algorithmParameters);
    }

    /**
     * Stores the model's algorithm and parameters, and what createModel told of the model, in its
     * properties file.
     */
    protected void writeProperties(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters,
            JSONObject modelInfo) throws MLException {
        ModelKey modelKey = trainerParameters.getModelKey();
        JSONObject properties = modelInfo == null ? new JSONObject() : new JSONObject(modelInfo.toString());
        properties.put("algorithm", modelKey.getAlgorithm().getAlgorithmName())
                .put("parameters", algorithmParameters.toJSON());
        FileUtils.writeStringAsFile(properties.toString(), MLFiles.getPropertiesPath(modelKey.getModelId()));
    }

    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        Algorithm.checkStoredAlgorithm(modelKey);
    }
}
