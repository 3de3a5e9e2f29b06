/*
 * Runs a stored EMA model against new data and returns the anomalies it finds. Both methods take
 * the same steps in the same order: resolve the model file from the model id, deserialize it with
 * Kryo, and let an EMAOutlierDetector built from the parameters score the data with runModel. They
 * then write the model back to the same path, so whatever runModel leaves in the model carries
 * over to the next query. queryModel is the framework entry point, and query is the direct one.
 */
package com.norvatia.ml.algo.anomalydetection.ema;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.util.List;

public class EMAQuery extends Query {

    @Override
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
        String modelId = queryParameters.getModelKey().getModelId();
        EMAParameters parameters = (EMAParameters) algorithmParameters;
        // The cast requires the query data to be a FormatFlexibleData; any other type fails with a
        // ClassCastException.
        List<String> queryData = ((FormatFlexibleData) queryParameters.getData()).getList();

        String modelPath = MLFiles.getEMAModelPath(modelId);

        EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
        EMAModel emaModel = KryoWrapper.fileToObject(modelPath, EMAModel.class);
        QueryResult result = new QueryResult();
        result.setAnomalies(ema.runModel(queryData, emaModel));
        KryoWrapper.objectToFile(modelPath, emaModel);
        return result;
    }

    public QueryResponse query(String modelId, FormatFlexibleData data, EMAParameters parameters) throws MLException {
        List<String> queryData = data.getList();

        String modelPath = MLFiles.getEMAModelPath(modelId);

        EMAOutlierDetector ema = new EMAOutlierDetector(parameters);
        EMAModel emaModel = KryoWrapper.fileToObject(modelPath, EMAModel.class);
        QueryResult result = new QueryResult();
        result.setAnomalies(ema.runModel(queryData, emaModel));
        KryoWrapper.objectToFile(modelPath, emaModel);
        return result;
    }

}
