package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.wrapper.api.BiConsumer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.json.JSONObject;

/**
 * Base of every algorithm's parameters. Subclasses fill themselves from JSON through a map of
 * parameter name to setter, and write themselves back with toJSON in the same form.
 */
public abstract class AlgorithmParameters {

    /**
     * Applies every setter of the map whose key the JSON holds, passing the value as a string.
     */
    protected void setCustomAlgorithmParamValues(JSONObject algorithmParamsJson,
            Map<String, BiConsumer<AlgorithmParameters, String>> paramsSetterMap) throws MLException {
        if (algorithmParamsJson == null) {
            return;
        }
        for (Map.Entry<String, BiConsumer<AlgorithmParameters, String>> entry : paramsSetterMap.entrySet()) {
            if (algorithmParamsJson.has(entry.getKey())) {
                entry.getValue().accept(this, String.valueOf(algorithmParamsJson.get(entry.getKey())));
            }
        }
    }

    public abstract JSONObject toJSON();

    /**
     * Rebuilds the parameters a model was trained with, from the properties stored beside it.
     */
    public static AlgorithmParameters newInstance(ModelKey modelKey) throws MLException {
        JSONObject properties = FileUtils.convertFileToJson(MLFiles.getPropertiesPath(modelKey.getModelId()));
        Algorithm algorithm = Algorithm.getAlgorithm(properties.getString("algorithm"));
        try {
            return algorithm.getParametersClass().getConstructor(JSONObject.class)
                    .newInstance(properties.getJSONObject("parameters"));
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof MLException) {
                throw (MLException) e.getCause();
            }
            throw new MLException(StatusCode.BAD_REQUEST, "Stored parameters cannot be read", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new MLException("Parameters cannot be created for " + algorithm.getAlgorithmName(), e);
        }
    }
}
