package com.norvatia.ml.wrapper.api.query;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;

/**
 * Queries a stored model: fetches it, checks that it belongs to the algorithm, then runs the
 * algorithm's queryModel.
 */
public abstract class Query {

    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage)
            throws MLException {
        fetchModel(queryParameters.getModelKey(), storage);
        checkAlgorithmMisMatch(queryParameters.getModelKey());
        return queryModel(queryParameters, algorithmParameters, storage);
    }

    protected abstract QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
            Storage storage) throws MLException;

    /**
     * For STRATUS, brings the model zip and properties from the object store and unzips the model
     * into the model folder. Redis models are read by the algorithm itself.
     */
    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
        if (storage.equals(Storage.STRATUS)) {
            String modelId = modelKey.getModelId();
            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelId, modelKey.getZUID());
            impl.fetchProperty(modelId, modelKey.getZUID());
            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));
        }
    }

    /**
     * Refuses a model whose stored properties name another algorithm.
     */
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {
        Algorithm.checkStoredAlgorithm(modelKey);
    }
}
