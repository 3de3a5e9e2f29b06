package com.norvatia.ml.algo.anomalydetection.srpca;

import com.norvatia.ml.algo.anomalydetection.rpca.OutlierDetector;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Seasonal RPCA Algorithm performs
 * anomaly detection of the query by training the data segment for the given season
 * and provide anomalous data point indices as output. <br><br>
 * The actual detection is delegated to {@link OutlierDetector}.
 */
public class SeasonalRPCAQuery extends Query {

    // todo - basic validations for storing query data into corresponding season key.

    protected List<String> appendTrainQueryList(List<String> trainList, List<String> queryList, List<String> appendList) {

        // Adding any points supplied in appendList ahead of the query points
        if (Utils.hasValue(appendList)) {

            // Resulting order is training points, then append points, then query points. Query
            // points must stay at the tail because queryListSize counts back from the end.
            trainList.addAll(appendList);
        }

        trainList.addAll(queryList);

        // The training list passed in is mutated and returned, not copied.
        return trainList;
    }

    /**
     * Query function to perform anomaly detection on TimeSeriesData
     *
     * @param queryParameters     Query Parameters as {@link QueryParameters}
     * @param algorithmParameters Algorithm Parameters as {@link AlgorithmParameters}
     * @param storage             The storage medium to perform operation on as {@link Storage}
     * @return {@link QueryResponse}
     */
    public QueryResponse query(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, final Storage storage) throws MLException {

        RPCAParameters rpcaParameters = (RPCAParameters) algorithmParameters;

        TimeSeriesData data = (TimeSeriesData) queryParameters.getData();

        QueryResponse response = null;

        if (storage.equals(Storage.STRATUS)) {

            String modelId = queryParameters.getModelKey().getModelId();
            String zuid = queryParameters.getModelKey().getZUID();

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelId, zuid);
            impl.fetchProperty(modelId, zuid);

            checkAlgorithmMisMatch(queryParameters.getModelKey());

            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));

            // The tag is set to the season key so the retrained window below is written back under
            // the same JSON key it was read from.
            queryParameters.getModelKey().setModelTag(String.valueOf(rpcaParameters.getSeasonKey()));

            String modelData
                    = MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName()
                    + File.separator + "model.json";

            JSONObject jsonData = FileUtils.convertFileToJson(modelData);

            JSONArray seasonData;

            try {

                seasonData = jsonData.getJSONArray(String.valueOf(rpcaParameters.getSeasonKey()));
            }
            catch (JSONException e) {

                // A season key missing from model.json is reported as BAD_REQUEST instead of a raw
                // JSONException.
                throw new MLException(StatusCode.BAD_REQUEST, "Invalid Season Key", "Season not available", e);
            }

            List<String> trainList = (List) seasonData.toList();

            TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();

            List<String> queryList = queryData.getList();

            // Set before appending so it counts stored training points only.
            queryData.setTrainListSize(trainList.size());

            queryData.setList(appendTrainQueryList(trainList, queryList, rpcaParameters.getAppendList()));

            // updating queryListSize so detection covers the query points
            queryData.setQueryListSize(queryList.size());

            // Call for actual computations with train model
            response = new OutlierDetector().detectOutlier((TimeSeriesData) queryParameters.getData(), rpcaParameters);

            if (!rpcaParameters.retain()) {
                return response;
            }

            // The stored training points and the query points; append points are not kept.
            List<String> dataList = (List) seasonData.toList();
            dataList.addAll(queryList);

            int window = rpcaParameters.getWindow();

            // Keeps only the newest window points, which replace the season's training data.
            // Queried points therefore feed later queries of the same season.
            while (dataList.size() > window) {

                dataList.remove(0);
            }

            String modelDataPath
                    = MLFiles.getModelFolderPath(queryParameters.getModelKey().getModelId()) + File.separator
                    + FileUtils.Filename.MODEL_DIR.getName() + File.separator + "model.json";

            JSONObject existingData = FileUtils.convertFileToJson(modelDataPath);

            JSONArray newData = Utils.getJSONArray(dataList);

            existingData.put(queryParameters.getModelKey().getModelTag(), newData);

            FileUtils.deleteFile(modelDataPath);
            FileUtils.writeStringAsFile(existingData.toString(), modelDataPath);

            // Update Model Zip
            String userId = queryParameters.getModelKey().getZUID();
            String modelDir = MLFiles.getModelModelFolderPath(modelId);

            FileUtils.zipFolder(modelDir, modelDir + ".zip");

            // Only the model archive is persisted; properties are left as fetched.
            impl.persistModel(modelId, userId);

        }
        else {

            // Reads the whole list (0 to -1) stored under IDENTIFIER + season key + model id.
            List<String> inputList = Redis.getCluster()
                    .lrange(SeasonalRPCATrainer.IDENTIFIER + rpcaParameters.getSeasonKey() + queryParameters.getModelKey().getModelId(), 0L, -1L);

            // A season that has expired or was never trained gives an empty list.
            if (inputList.isEmpty()) {

                throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis", null);
            }

            List<String> appendList = rpcaParameters.getAppendList();

            List<String> queryList = data.getList();

            // Recorded before prepending so it counts only the stored training points.
            data.setTrainListSize(inputList.size());
            // prepending the read input list before querying
            data.setList(appendTrainQueryList(inputList, queryList, appendList));

            // updating queryListSize so detection covers the query points
            data.setQueryListSize(queryList.size());

            // Performs actual computation with train model
            response = new OutlierDetector().detectOutlier(data, rpcaParameters);

            if (rpcaParameters.retain()) {

                int dataListSize = data.getList().size();
                int queryPoints = data.getQueryListSize();
                // For example, 50 stored, 5 appended and 10 query points give 65 entries, so the
                // query points start at index 55.
                int queryPointsStartIndex = dataListSize - queryPoints;

                // retaining only the query points
                String[] list = data.getList().subList(queryPointsStartIndex, dataListSize).toArray(new String[queryPoints]);

                // Only query points are appended, not append points. RPUSH onto an existing key
                // keeps the expiry the trainer set.
                Redis.getCluster()
                        .rpush(SeasonalRPCATrainer.IDENTIFIER + rpcaParameters.getSeasonKey() + queryParameters.getModelKey().getModelId(), list);
            }
        }

        return response;
    }

    /**
     * Query Model function, not used by the seasonal algorithm
     *
     * @param queryParameters     Query Parameters as {@link QueryParameters}
     * @param algorithmParameters Algorithm Parameters as {@link AlgorithmParameters}
     * @param storage             The storage medium to perform operation on as {@link Storage}
     * @return always null
     */
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters, final Storage storage) throws MLException {

        return null;
    }
}
