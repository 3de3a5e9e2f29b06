/*
 * Loads a serialized sketch model from a Redis hash or from file storage, runs anomaly detection
 * on the query's time-series data against it, writes the changed model back and returns the drift
 * flag, the normal and anomaly indices and the explanations. queryModel drives the whole flow, and
 * the pull and push helpers do the storage I/O. pullFromRedis and pushToRedis also record timing
 * and byte sizes in instance fields, which the final log line reads. For a non-STATIC granularity
 * the Redis field is modelId plus the granularity name. The normal query columns are handed to the
 * sketch's granularity handler, which decides which granularity sketches get updated. fetchModel
 * delegates to the base class only for STRATUS, because Redis models are read inside queryModel.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.ModelKey;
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
import com.norvatia.ml.wrapper.util.KryoWrapper;
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONArray;

public class MatrixSketchingQuery extends Query {

    private static final Logger LOGGER = Logger.getLogger(MatrixSketchingQuery.class.getName());

    /**
     * Set by pullFromRedis and pushToRedis and read only by the log line in queryModel. They live
     * on the instance, so a file-storage query logs whatever an earlier call on this object left,
     * or 0.
     */
    private long fetchTime = 0;
    private long pushTime = 0;

    private int fetchedModelSize = 0;
    /**
     * When several granularities are pushed in one query, each push overwrites these, so the log
     * shows only the last push.
     */
    private int pushModelSize = 0;

    @Override
    protected QueryResponse queryModel(QueryParameters queryParameters, AlgorithmParameters algorithmParameters,
                                       Storage storage) throws MLException {

        MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
        ModelKey modelKey = queryParameters.getModelKey();
        String modelId = modelKey.getModelId();
        long tag = parameters.getTag();
        Granularity currentGranularity = parameters.getCurrentGranularity();

        SketchMatrix sketch = null;
        // STATIC models sit under the bare modelId, and every other granularity under modelId plus
        // its name; this matches the fields the trainer writes.
        if (storage.equals(Storage.REDIS)) {
            sketch = currentGranularity.equals(Granularity.STATIC) ? pullFromRedis(modelId, tag)
                    : pullFromRedis(modelId + currentGranularity.name(), tag);
        } else {
            sketch = pullFromStratus(modelId);
        }

        TimeSeriesData queryData = (TimeSeriesData) queryParameters.getData();
        JSONArray attributeOrder = sketch.getAttributeOrder();
        // An attribute order matters only for JSON queries. The sketch's stored order wins; the
        // parameters fill it in only when the sketch has none, and it is saved onto the sketch so
        // the later push keeps it.
        if (queryData.isQueryJSON() && (attributeOrder == null || attributeOrder.isEmpty())) {
            if (parameters.getAttributeOrder().isEmpty()) {
                throw new MLException(StatusCode.BAD_REQUEST, "Set attributeOrder ! ", null);
            } else {
                attributeOrder = parameters.getAttributeOrder();
                sketch.setAttributeOrder(attributeOrder);
            }
        }

        boolean isDriftInFeatureSpace = parameters.isDriftInFeatureSpace();
        if (isDriftInFeatureSpace) {
            DynamicFeatureSpaceAdaptation featureSpaceAdaptation = new DynamicFeatureSpaceAdaptation(sketch, queryData.getQueryJSON());
            // The order is read again from the sketch after the adaptation object is built, so the
            // steps below use the sketch's current order.
            attributeOrder = sketch.getAttributeOrder();
        }

        MatrixSketching matrixSketching = new MatrixSketching();
        matrixSketching.setSketch(sketch);
        matrixSketching.triggerIncrementalFeatureSpaceSketchUpdate(queryData.getQueryJSON());
        // Read after the incremental update call, so it holds whatever that call left on the
        // sketch.
        HashMap<String, ArrayList<Double>> pendingAdditions = sketch.getPendingAdditions();

        // Rows are features and columns are samples, which is why the row count is checked against
        // the trained feature count below.
        RealMatrix transposedQueryData = StreamingAnomalyDetector.getMatrix(queryData, attributeOrder, sketch.getPendingDeletions(),
                pendingAdditions, sketch.getScalingRanges(), isDriftInFeatureSpace);
        int queryFeatureSpace = transposedQueryData.getRowDimension();
        int trainFeatureSpace = sketch.getNoOfFeatures();
        // For example, 5 query features against a 4-feature sketch fails with "Q5!=S4".
        if (queryFeatureSpace != trainFeatureSpace)
            throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in query feature space Q" + queryFeatureSpace + "!=S" + trainFeatureSpace, null);

        Boolean customSplit = sketch.getCustomSplit();
        // A null customSplit marks a sketch that has not been queried yet. The first query copies
        // the flag from the parameters and resets the drift window to the default. Because the
        // flag is then non-null and pushed with the model, this runs once per stored sketch.
        if (customSplit == null) {
            customSplit = parameters.isCustomSplit();
            sketch.setCustomSplit(customSplit);
            sketch.getConceptDriftTracker().updateCDIdentificationWindow(MatrixSketching.CONCEPT_DRIFT_TRACKING_WINDOW_DEFAULT);
        }

        if (parameters.restartConceptDriftTracking()) {
            sketch.getConceptDriftTracker().restartConceptDriftTracking();
        }

        RealMatrix pastWeek = null;
        // pastWeek is optional and stays null when the parameters carry no value.
        if (Utils.hasValue(parameters.getPastWeek())) {
            pastWeek = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(parameters.getPastWeek()));
        }

        /* Computing normal windows and anomalies in timeSeries & generating explanation */
        String timeZoneId = currentGranularity.equals(Granularity.STATIC) ? parameters.getTimeZoneId() : sketch.getTimeZoneId();
        // STATIC uses the time zone from the request, and the other granularities use the one
        // stored on the sketch at training time.
        Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(parameters.getTimestamp(), timeZoneId);

        // Only the detect call is timed as core processing; fetch and push are timed separately.
        long startTime = System.currentTimeMillis();
        long coreProcessTime = 0;
        matrixSketching.detect(transposedQueryData, parameters.getCriterion(), parameters.getCriterionValue(),
                pastWeek, timeInstance, currentGranularity, attributeOrder);
        coreProcessTime = System.currentTimeMillis() - startTime;

        /* Update the model after anomaly detection */
        if (storage.equals(Storage.REDIS)) {
            // A STATIC model is always written back, whether or not any points were normal.
            if (currentGranularity.equals(Granularity.STATIC)) {
                pushToRedis(modelId, tag, matrixSketching.getSketch());
            } else {
                // For other granularities nothing is written when detection found no normal
                // points.
                if (!matrixSketching.getNormalIndices().isEmpty()) {
                    List<Integer> normalIndices = matrixSketching.getNormalIndices();
                    int normalPoints = normalIndices.size();
                    // Copies only the normal columns, in index order. With normal indices [0, 2]
                    // out of 3 query columns, column 0 takes query column 0 and column 1 takes
                    // query column 2.
                    RealMatrix normalMatrix = MatrixUtils.createRealMatrix(queryFeatureSpace, normalPoints);

                    for (int eachColumn = 0; eachColumn < normalPoints; eachColumn++) {
                        normalMatrix.setColumnVector(eachColumn, transposedQueryData.getColumnVector(normalIndices.get(eachColumn)));
                    }

                    GranularityHandler currentGranularityHandler = sketch.getGranularityHandler();
                    // Returns the granularities whose accumulated update matrix is ready to be
                    // added to their sketch.
                    HashSet<Granularity> updatesTracked = currentGranularityHandler.trackForUpdates(timeInstance, normalMatrix,
                            parameters.isQuerySyncWithGranularity());
                    HashMap<Granularity, GranularityHandler.GranularityTracker> tracker = currentGranularityHandler.getTracker();

                    // The current granularity's sketch is already loaded, so it is updated and
                    // pushed here. It is then removed so the loop below does not pull and update
                    // it a second time.
                    if (updatesTracked.contains(currentGranularity)) {
                        matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(currentGranularity).getUpdateMatrix());

                        /* Push model to Redis */
                        pushToRedis(modelId + currentGranularity.name(), tag, matrixSketching.getSketch());
                        updatesTracked.remove(currentGranularity);
                    }

                    SketchMatrix updateModel = null;
                    // Each remaining granularity's sketch is pulled on its own, extended with its
                    // update matrix and given a handler rebuilt from the shared tracker before
                    // being pushed back. Each pull and push overwrites the timing fields.
                    for (Granularity eachGranularity : updatesTracked) {
                        updateModel = pullFromRedis(modelId + eachGranularity.name(), tag);
                        matrixSketching.setSketch(updateModel);
                        matrixSketching.addToSketch(currentGranularityHandler.getGranularityTracker(eachGranularity).getUpdateMatrix());
                        updateModel.setGranularityHandler(eachGranularity, tracker);

                        pushToRedis(modelId + eachGranularity.name(), tag, updateModel);
                    }
                }
            }
        } else {
            /* Push model to stratus */
            pushToStratus(modelId, modelKey.getZUID(), matrixSketching.getSketch());
        }

        String logMessage = "MS " + modelId + " :: fetch : " + fetchedModelSize + " bytes" + " : " + fetchTime + " :: core : "
                + coreProcessTime + " :: push : " + pushModelSize + " bytes" + " : " + pushTime;
        LOGGER.log(Level.INFO, logMessage);

        // The drift flag comes from the sketch pulled at the start, not from any sketch loaded in
        // the loop above.
        return new QueryResult(sketch.getConceptDriftTracker().isDriftIdentified(),
                matrixSketching.getNormalIndices(), matrixSketching.getAnomalyIndices(),
                matrixSketching.getExplanation(), matrixSketching.getDeepExplanation());
    }

    private SketchMatrix pullFromRedis(String modelId, long tag) throws MLException {
        long startTime = System.currentTimeMillis();
        // The hash key is "mx" plus the tag and the field is the model id. A missing field fails
        // as BAD_REQUEST before any timing is recorded.
        byte[] modelFromRedis = Redis.getCluster().hget(("mx" + tag).getBytes(), modelId.getBytes());

        if (modelFromRedis == null) {
            throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis.", null);
        }

        // fetchTime covers only the Redis read, not the Kryo deserialization that follows.
        fetchTime = System.currentTimeMillis() - startTime;
        fetchedModelSize = modelFromRedis.length;
        return KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
    }

    private SketchMatrix pullFromStratus(String modelId) throws MLException {
        return KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class);
    }

    private void pushToRedis(String modelId, long tag, SketchMatrix model) throws MLException {
        // Serialization happens before the clock starts, so pushTime measures only the hset call.
        byte[] bytes = KryoWrapper.objectToBytes(model);
        long startTime = System.currentTimeMillis();
        Redis.getCluster().hset(("mx" + tag).getBytes(), modelId.getBytes(), bytes);
        pushTime = System.currentTimeMillis() - startTime;
        pushModelSize = bytes.length;
    }

    /**
     * Writes the model file, zips the whole model directory next to it, then hands the model to
     * the storage handler to persist. The zip must exist before persistModel runs.
     */
    private void pushToStratus(String modelId, String zuId, SketchMatrix model) throws MLException {
        String path = MLFiles.getMatrixSketchingModelPath(modelId);
        KryoWrapper.objectToFile(path, model);
        String modelDirectory = MLFiles.getModelFolderPath(modelId) + File.separator + "model";
        FileUtils.zipFolder(modelDirectory, modelDirectory + ".zip");

        FileStorageHandler impl = FileStorageHandler.getImplementation();
        impl.persistModel(modelId, zuId);
    }

    @Override
    protected void fetchModel(ModelKey modelKey, Storage storage) throws MLException {
        // For REDIS the model is pulled inside queryModel, so the base fetch is skipped.
        if (storage.equals(Storage.STRATUS)) {
            super.fetchModel(modelKey, storage);
        }
    }

    /**
     * Left empty, so queries run no algorithm check on the stored model.
     */
    @Override
    protected void checkAlgorithmMisMatch(ModelKey modelKey) throws MLException {

    }
}
