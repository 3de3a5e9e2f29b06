package com.norvatia.ml.wrapper.api;

import com.norvatia.ml.wrapper.api.algorithm.Algorithm;

import java.util.UUID;

/**
 * Names a model: its id, the user (zuid) it belongs to, its algorithm and an optional tag.
 */
public class ModelKey {

    private final String modelId;
    private final String zuid;
    private final Algorithm algorithm;
    private String modelTag;

    /**
     * A key for a new model, with a new unique id.
     */
    public ModelKey(Algorithm algorithm) {
        this(algorithm, null);
    }

    /**
     * A key for a new model of the given user, with a new unique id.
     */
    public ModelKey(Algorithm algorithm, String zuid) {
        this(UUID.randomUUID().toString().replace("-", ""), zuid, algorithm);
    }

    /**
     * A key for an existing model.
     */
    public ModelKey(String modelId, String zuid, Algorithm algorithm) {
        this.modelId = modelId;
        this.zuid = zuid;
        this.algorithm = algorithm;
    }

    public String getModelId() {
        return modelId;
    }

    public String getZUID() {
        return zuid;
    }

    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public String getModelTag() {
        return modelTag;
    }

    public void setModelTag(String modelTag) {
        this.modelTag = modelTag;
    }
}
