/*
 * Lists the algorithms by the lowercase name callers use and the parameters class each takes.
 * getAlgorithm turns a name into a constant. checkStoredAlgorithm reads the stored name from the
 * model's properties file, when one exists, and compares it with the name in the key.
 */
package com.norvatia.ml.wrapper.api.algorithm;

import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainParameters;
import com.norvatia.ml.timeseries.outageprediction.OutagePredictionParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.util.FileUtils;

import java.io.File;

/**
 * The algorithms, each known by its name and the class of its parameters.
 */
public enum Algorithm {
    /**
     * Seven constants; seasonalrpca shares RPCAParameters with rpca, and msondq shares
     * MatrixSketchingParameters with matrixsketching.
     */
    EMA("ema", EMAParameters.class),
    RPCA("rpca", RPCAParameters.class),
    SEASONAL_RPCA("seasonalrpca", RPCAParameters.class),
    MATRIX_SKETCHING("matrixsketching", MatrixSketchingParameters.class),
    MS_ON_DQ("msondq", MatrixSketchingParameters.class),
    MARKOV_CHAINS("markovchains", MarkovChainParameters.class),
    OUTAGE_PREDICTION("outageprediction", OutagePredictionParameters.class);

    private final String algorithmName;
    private final Class<? extends AlgorithmParameters> parametersClass;

    Algorithm(String algorithmName, Class<? extends AlgorithmParameters> parametersClass) {
        this.algorithmName = algorithmName;
        this.parametersClass = parametersClass;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public Class<? extends AlgorithmParameters> getParametersClass() {
        return parametersClass;
    }

    /**
     * The match ignores case, so "EMA" finds EMA; a null name matches nothing and, like an unknown
     * one, is refused with BAD_REQUEST.
     */
    public static Algorithm getAlgorithm(String algorithmName) throws MLException {
        for (Algorithm algorithm : values()) {
            if (algorithm.algorithmName.equalsIgnoreCase(algorithmName)) {
                return algorithm;
            }
        }
        throw new MLException(StatusCode.BAD_REQUEST, "Unknown algorithm: " + algorithmName, null);
    }

    /**
     * Refuses (BAD_REQUEST) a model whose stored properties name another algorithm than its key. A
     * model with no stored properties, as one kept in Redis, is not checked.
     */
    public static void checkStoredAlgorithm(ModelKey modelKey) throws MLException {
        // The path comes from the model id alone, so any key carrying that id reaches the same
        // properties file.
        String propertiesPath = MLFiles.getPropertiesPath(modelKey.getModelId());
        // A key without an algorithm also passes unchecked.
        if (modelKey.getAlgorithm() == null || !new File(propertiesPath).exists()) {
            return;
        }
        String storedAlgorithm = FileUtils.convertFileToJson(propertiesPath).getString("algorithm");
        // Unlike the lookup, this comparison is case-sensitive: a stored "EMA" would not match the
        // key's "ema".
        if (!storedAlgorithm.equals(modelKey.getAlgorithm().algorithmName)) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model " + modelKey.getModelId() + " is a " + storedAlgorithm
                    + " model, not " + modelKey.getAlgorithm().algorithmName, null);
        }
    }
}
