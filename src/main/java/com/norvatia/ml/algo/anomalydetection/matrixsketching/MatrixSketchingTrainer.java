/*
 * Trains, updates and deletes sketch models. With REDIS storage, train builds the sketch here, in
 * batches when the data is large, and stores Kryo bytes in a Redis hash keyed "mx" plus the tag.
 * The field is the bare modelId for STATIC and modelId plus the name for each granularity. Other
 * storage goes through the base Trainer, and createModel writes a sketch file at the model path.
 * update loads the stored sketch, passes it through updateModel to retrain it or append to it, and
 * writes it back. delete removes the Redis fields.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector.Granularity;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.exception.StatusCode;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.json.JSONObject;

public class MatrixSketchingTrainer extends Trainer {

    public static final String IDENTIFIER = "mx";

    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, Storage storage) throws MLException {
        ModelKey modelKey = trainerParams.getModelKey();
        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParams;

        if (storage.equals(Storage.REDIS)) {
            boolean customSplit = matrixSketchingParameters.isCustomSplit();
            Granularity currentGranularity = matrixSketchingParameters.getCurrentGranularity();
            HashSet<Granularity> granularities = matrixSketchingParameters.getGranularities();

            int granularitiesCount = granularities.size();
            // A lone granularity is allowed only when the current granularity is STATIC, and
            // customSplit is refused whenever more than one granularity is given.
            if (granularitiesCount == 1 && !currentGranularity.equals(Granularity.STATIC)) {
                throw new MLException(StatusCode.BAD_REQUEST, "Atleast 2 different granularities must be specified ! ", null);
            } else if (granularitiesCount > 1 && customSplit) {
                throw new MLException(StatusCode.BAD_REQUEST, "customSplit is not applicable for multiple granularities ! ", null);
            }

            List<String> trainingList = ((TimeSeriesData) trainerParams.getData()).getList();
            List<String> batchTrainingList = new ArrayList<>();
            // The feature count comes from the comma-separated fields of the first row, so every
            // row is assumed to have that width. An empty list fails at get(0).
            int featureSpace = trainingList.get(0).split(",").length;
            int sampleSize = trainingList.size();
            int batchSize = sampleSize;
            // Batching starts when rows times features reaches 4096 cells, and each batch then
            // holds 4096 / featureSpace rows. For example, 10 features by 1000 rows gives 10000
            // cells and batches of 409 rows.
            boolean batchTrain = (featureSpace * sampleSize) >= 4096;
            if (batchTrain) {
                batchSize = 4096 / featureSpace;
                batchTrainingList.addAll(trainingList.subList(0, batchSize));
            } else {
                batchTrainingList.addAll(trainingList);
            }

            RealMatrix transposedTrainingData = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(batchTrainingList));
            MatrixSketching matrixSketch = new MatrixSketching();
            // A copy is passed so transposedTrainingData stays as it was for generateBasicStatistics
            // below. When batching, those statistics cover only the first batch.
            matrixSketch.train(transposedTrainingData.copy(), matrixSketchingParameters.getSketchingAlgorithm(),
                    matrixSketchingParameters.isDeepExplain(), customSplit, matrixSketchingParameters.getCDIdentificationWindow(),
                    matrixSketchingParameters.getConceptDriftTolerance(), currentGranularity, matrixSketchingParameters.getAttributeOrder(), matrixSketchingParameters.preScale());
            SketchMatrix model = matrixSketch.getSketch();

            if (batchTrain) {
                int batchExhaust = batchSize;
                // Start of the last full batch. For 1000 rows in batches of 409 it is 1000 - 409 -
                // 182 = 409, so the loop adds rows 409 to 817 once, and rows 818 to 999 (182 rows)
                // are left over.
                int lastBatchSizeStartIndex = sampleSize - batchSize - (sampleSize % batchSize);
                batchTrainingList = new ArrayList<>();
                while (batchExhaust <= lastBatchSizeStartIndex) {
                    batchTrainingList.addAll(trainingList.subList(batchExhaust, batchExhaust + batchSize));
                    matrixSketch.addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(batchTrainingList)));
                    batchExhaust += batchSize;
                    batchTrainingList = new ArrayList<>();
                }

                // These are the leftover rows after the last full batch, sampleSize % batchSize of
                // them, added only when there are any.
                batchTrainingList.addAll(trainingList.subList(lastBatchSizeStartIndex + batchSize, sampleSize));
                if (!batchTrainingList.isEmpty())
                    matrixSketch.addToSketch(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(batchTrainingList)));
                model = matrixSketch.getSketch();
            }

            // STATIC stores one serialized sketch under the bare model id.
            if (currentGranularity.equals(Granularity.STATIC)) {
                Redis.getCluster().hset(("mx" + matrixSketchingParameters.getTag()).getBytes(), modelKey.getModelId().getBytes(), KryoWrapper.objectToBytes(model));
            } else {
                String timeZoneId = matrixSketchingParameters.getTimeZoneId();
                // Stored on the model so later queries for non-STATIC granularities use this time
                // zone rather than the request's.
                model.setTimeZoneId(timeZoneId);
                Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), timeZoneId);
                // One tracker map is built for all granularities and shared by each
                // per-granularity handler below.
                HashMap<Granularity, GranularityHandler.GranularityTracker> tracker = new GranularityHandler(matrixSketchingParameters.getGranularities(), timeInstance,
                        GranularityHandler.generateBasicStatistics(transposedTrainingData)).getTracker();

                // The same model object is reused for each granularity, but it is serialized
                // inside the loop, so each field's bytes carry that granularity's handler.
                for (Granularity eachGranularity : granularities) {
                    model.setGranularityHandler(new GranularityHandler(eachGranularity, tracker));
                    Redis.getCluster().hset(("mx" + matrixSketchingParameters.getTag()).getBytes(),
                            (modelKey.getModelId() + eachGranularity.name()).getBytes(), KryoWrapper.objectToBytes(model));
                }
            }
        } else {
            // Non-Redis training is handled by the base Trainer.
            super.train(trainerParams, algorithmParams, storage);
        }

        return new JSONObject().put("modelId", modelKey.getModelId());
    }

    /*
     * Matrix Sketching update
     */
    @Override
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams,
                             UpdateType updateType, Storage storage) throws MLException {

        if (storage.equals(Storage.REDIS)) {
            MatrixSketchingParameters mParameters = (MatrixSketchingParameters) algorithmParams;
            ModelKey modelKey = updateParams.getModelKey();

            // Updates read and write the field train wrote: the plain modelId for STATIC, otherwise
            // modelId plus the current granularity's name.
            String field = mParameters.getCurrentGranularity().equals(Granularity.STATIC) ? modelKey.getModelId()
                    : modelKey.getModelId() + mParameters.getCurrentGranularity().name();
            // A missing field fails as BAD_REQUEST, for example when the granularity or tag does
            // not match what train used.
            byte[] modelFromRedis = Redis.getCluster().hget(("mx" + mParameters.getTag()).getBytes(), field.getBytes());
            if (modelFromRedis == null) {
                throw new MLException(StatusCode.BAD_REQUEST, "Model not available in redis.", null);
            }

            SketchMatrix sketch = KryoWrapper.bytesToObject(modelFromRedis, SketchMatrix.class);
            // updateModel may return a freshly trained sketch (retrain) or the same object with
            // new columns added, so the returned value is what gets stored.
            sketch = updateModel((TimeSeriesData) updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams);
            Redis.getCluster().hset(("mx" + mParameters.getTag()).getBytes(), field.getBytes(), KryoWrapper.objectToBytes(sketch));
        } else {
            // File storage path: fetch the model and its properties, unzip into the model folder,
            // read the sketch, update it, write it, re-zip and persist. Unzipping must come before
            // the read, and re-zipping before persistModel.
            String modelId = updateParams.getModelKey().getModelId();
            String zuid = updateParams.getModelKey().getZUID();

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelId, zuid);
            impl.fetchProperty(modelId, zuid);

            checkAlgorithmMisMatch(updateParams.getModelKey());
            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelFolderPath(modelId) + File.separator + "model");
            SketchMatrix sketch = KryoWrapper.fileToObject(MLFiles.getMatrixSketchingModelPath(modelId), SketchMatrix.class);

            sketch = updateModel((TimeSeriesData) updateParams.getData(), sketch, (MatrixSketchingParameters) algorithmParams);

            KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), sketch);
            FileUtils.zipFolder(MLFiles.getModelFolderPath(modelId) + File.separator + "model",
                    MLFiles.getModelFolderPath(modelId) + File.separator + "model.zip");

            impl.persistModel(modelId, zuid);
        }

        // Update returns an empty JSON object on both storage paths.
        return new JSONObject();
    }

    /**
     * When retraining, the old sketch is replaced by one trained only on the new data. It keeps
     * the old algorithm, deepExplain, customSplit, attribute order, granularity handler and time
     * zone. The drift settings are taken from the old tracker, or from the parameters if there is
     * no tracker. Otherwise the new columns are added to the existing sketch.
     */
    private SketchMatrix updateModel(TimeSeriesData data, SketchMatrix sketchMatrix, MatrixSketchingParameters matrixSketchingParameters) throws MLException {
        if (matrixSketchingParameters.isRetrain()) {
            // Older sketches may have no drift tracker, so the parameters supply the window and
            // tolerance in that case.
            int cdIdentificationWindow = sketchMatrix.getConceptDriftTracker() == null ? matrixSketchingParameters.getCDIdentificationWindow() :
                    sketchMatrix.getConceptDriftTracker().getCDIdentificationWindow();
            double conceptDriftTolerance = sketchMatrix.getConceptDriftTracker() == null ? matrixSketchingParameters.getConceptDriftTolerance() :
                    sketchMatrix.getConceptDriftTracker().getConceptDriftTolerance();

            MatrixSketching matrixSketch = new MatrixSketching();
            // Only the granularity and preScale come from the new parameters; the other training
            // settings come from the old sketch.
            matrixSketch.train(MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(data.getList())),
                    sketchMatrix.getSketchingAlgorithm(), sketchMatrix.isDeepExplain(), sketchMatrix.getCustomSplit(),
                    cdIdentificationWindow, conceptDriftTolerance, matrixSketchingParameters.getCurrentGranularity(),
                    sketchMatrix.getAttributeOrder(), matrixSketchingParameters.preScale());
            // The handler and time zone are copied over, so the retrained sketch keeps its
            // non-STATIC query behaviour.
            matrixSketch.getSketch().setGranularityHandler(sketchMatrix.getGranularityHandler());
            matrixSketch.getSketch().setTimeZoneId(sketchMatrix.getTimeZoneId());

            return matrixSketch.getSketch();
        } else {
            RealMatrix updateMatrix = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(data.getList()));
            int updateFeatureSpace = updateMatrix.getRowDimension();
            int trainFeatureSpace = sketchMatrix.getNoOfFeatures();
            // For example, 6-column update rows against a 5-feature sketch fail with "U6!=T5".
            if (updateFeatureSpace != trainFeatureSpace)
                throw new MLException(StatusCode.BAD_REQUEST, "Dimension mismatch in feature space U" + updateFeatureSpace +  "!=T" + trainFeatureSpace, null);

            /* Compute the timeInstance for windows */
            Calendar timeInstance = StreamingAnomalyDetector.getCurrentTimeInstance(matrixSketchingParameters.getTimestamp(), matrixSketchingParameters.getTimeZoneId());

            MatrixSketching matrixSketch = new MatrixSketching();
            // The existing sketch is wrapped and extended in place, so the same object comes back
            // with the new columns added.
            matrixSketch.setSketch(sketchMatrix);

            matrixSketch.addToSketch(updateMatrix);
            return matrixSketch.getSketch();
        }
    }

    @Override
    protected JSONObject createModel(TrainerParameters trainerParameters,
                                     AlgorithmParameters algorithmParameters) throws MLException {
        String modelId = trainerParameters.getModelKey().getModelId();
        SketchMatrix model;

        MatrixSketchingParameters matrixSketchingParameters = (MatrixSketchingParameters) algorithmParameters;
        // Unlike the Redis path, the whole list is trained in one matrix with no batching and no
        // granularity handlers.
        RealMatrix transposedTrainingData = MatrixUtils.createRealMatrix(StreamingAnomalyDetector.getTransposedDataMatrix(
                ((TimeSeriesData) trainerParameters.getData()).getList()));

        MatrixSketching matrixSketch = new MatrixSketching();
        matrixSketch.train(transposedTrainingData, matrixSketchingParameters.getSketchingAlgorithm(),
                matrixSketchingParameters.isDeepExplain(), matrixSketchingParameters.isCustomSplit(), matrixSketchingParameters.getCDIdentificationWindow(),
                matrixSketchingParameters.getConceptDriftTolerance(), matrixSketchingParameters.getCurrentGranularity(),
                matrixSketchingParameters.getAttributeOrder(), matrixSketchingParameters.preScale());
        model = matrixSketch.getSketch();

        // Only the sketch file is written here; zipping and persisting are left to the caller.
        KryoWrapper.objectToFile(MLFiles.getMatrixSketchingModelPath(modelId), model);

        return new JSONObject();
    }

    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

        if (storage.equals(Storage.REDIS)) {
            MatrixSketchingParameters parameters = (MatrixSketchingParameters) algorithmParameters;
            long tag = parameters.getTag();
            String modelId = modelKey.getModelId();
            HashSet<Granularity> granularities = parameters.getGranularities();

            // When STATIC is in the set, only the bare modelId field is deleted, and no
            // per-granularity fields are removed even if other granularities are listed.
            if (granularities.contains(Granularity.STATIC)) {
                Redis.getCluster().hdel(("mx" + tag).getBytes(), modelId.getBytes());
            } else {
                for (Granularity eachGranularity : granularities) {
                    Redis.getCluster().hdel(("mx" + tag).getBytes(), (modelId + eachGranularity.name()).getBytes());
                }
            }

            JSONObject resObj = new JSONObject();
            resObj.put("message", "Model deleted");
            return resObj;
        } else {
            // Non-Redis deletion is handled by the base Trainer.
            return super.delete(modelKey, algorithmParameters, storage);
        }
    }
}
