package com.norvatia.ml.algo.anomalydetection.srpca;

import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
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
import com.norvatia.ml.wrapper.util.Utils;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is an override class for {@link Trainer} <br><br>
 * This is a primary class to create a season wise model load. <br>
 * The models are stored in FileStorage or Redis.
 * <br><br>
 * Disclaimer: It is mandatory for object of this class to be initialised once as the
 * algorithm depends on this initialisation to proceed with other queries & updates
 */
public class SeasonalRPCATrainer extends Trainer {

    /**
     * Redis keys are this prefix, then the season key, then the model id, e.g. "SRPCA3" followed
     * by the id.
     */
    public static final String IDENTIFIER = "SRPCA";

    public SeasonalRPCATrainer() {

        // Fills the expiry map now so pushes succeed before the first timer run.
        SeasonExpiryCalculator.populateExpiry();

        SeasonExpiryCalculator seasonExpiryCalculator = new SeasonExpiryCalculator();
        // A daemon thread, so the timer does not keep the JVM running.
        Timer timer = new Timer(IDENTIFIER + "ExpiryCalculator", true);

        // Scheduler to set season key of new coming day
        ZonedDateTime zonedDateTime = ZonedDateTime.now().plusDays(1L).withHour(1).withMinute(0).withSecond(0);
        // First run is at 01:00 local tomorrow, then every 24 hours. By then the previous day's
        // 00:29:59 expiry has already passed.
        Date date = Date.from(zonedDateTime.toInstant());
        long interval = TimeUnit.MILLISECONDS.convert(1L, TimeUnit.DAYS);

        timer.scheduleAtFixedRate(seasonExpiryCalculator, date, interval);
        SeasonExpiryCalculator.LOGGER.log(Level.INFO, "TimerTask scheduled at: {0} with fixed interval of every {1} hours", new Object[] {date.toString(), TimeUnit.HOURS.convert(interval, TimeUnit.MILLISECONDS)});
    }

    /**
     * Trainer function to create an algorithm model
     *
     * @param trainerParams   trainer parameters as {@link TrainerParameters}
     * @param algorithmParams algorithm parameters as {@link AlgorithmParameters}
     * @param storage         the storage medium to perform operation on as {@link Storage}
     * @return basic message data
     * @throws MLException if something goes wrong
     */
    @Override
    public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams, final Storage storage) throws MLException {

        RPCAParameters rpcaParameters = (RPCAParameters) algorithmParams;

        if (storage.equals(Storage.REDIS)) {

            int window = rpcaParameters.getWindow();

            List<String> trainList = ((TimeSeriesData) trainerParams.getData()).getList();

            // Removes the oldest points from the head until only the newest window remain. For
            // example, window 100 with 130 points drops the first 30.
            while (trainList.size() > window) {

                trainList.remove(0);
            }

            // The points are appended to any existing list for the season, and the whole list's
            // expiry is reset.
            pushToRedis(rpcaParameters, trainerParams.getModelKey(), trainList);
        }
        else {

            final String modelId = trainerParams.getModelKey().getModelId();

            // model.json must be written before the folder is zipped below, or the archive would
            // lack it.
            seasonalDataSplit(modelId, ((TimeSeriesData) trainerParams.getData()).getList(), rpcaParameters.getSeasonalSplit());

            super.writeProperties(trainerParams, algorithmParams, new JSONObject());

            final String userId = trainerParams.getModelKey().getZUID();

            final String modelDir = MLFiles.getModelModelFolderPath(modelId);

            FileUtils.zipFolder(modelDir, modelDir + ".zip");

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.persistModel(modelId, userId);
            impl.persistProperty(modelId, userId);
        }

        return new org.json.JSONObject().put("modelId", trainerParams.getModelKey().getModelId());
    }

    /**
     * Update an algorithm's model
     *
     * @param updateParams        update parameters as {@link TrainerParameters}
     * @param algorithmParams     algorithm parameters as {@link AlgorithmParameters}
     * @param updateType          update type as {@link UpdateType}
     * @param storage             storage medium to perform operation on as {@link Storage}
     * @return basic message data
     * @throws MLException if something goes wrong
     */
    public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams, UpdateType updateType, Storage storage) throws MLException {

        RPCAParameters rpcaParameters = (RPCAParameters) algorithmParams;

        if (storage.equals(Storage.REDIS)) {

            int window = rpcaParameters.getWindow();

            List<String> trainList = ((TimeSeriesData) updateParams.getData()).getList();

            while (trainList.size() > window) {

                trainList.remove(0);
            }

            // update train in existing list
            pushToRedis(rpcaParameters, updateParams.getModelKey(), ((TimeSeriesData) updateParams.getData()).getList());
        }
        else {

            String modelId = updateParams.getModelKey().getModelId();

            String zuid = updateParams.getModelKey().getZUID();

            FileStorageHandler impl = FileStorageHandler.getImplementation();
            impl.fetchModel(modelId, zuid);
            impl.fetchProperty(modelId, zuid);

            super.checkAlgorithmMisMatch(updateParams.getModelKey());

            FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId), MLFiles.getModelModelFolderPath(modelId));

            TimeSeriesData data = (TimeSeriesData) updateParams.getData();

            // A positive season key appends to that season only; otherwise the whole model is
            // split again.
            if (rpcaParameters.getSeasonKey() > 0) {

                seasonalFileUpdate(updateParams.getModelKey().getModelId(), rpcaParameters.getSeasonKey(), data.getList());
            }
            else {

                // The split count comes from parameters created for the stored model key, not from
                // the request, so it matches the training layout.
                RPCAParameters parameters = (RPCAParameters) AlgorithmParameters.newInstance(updateParams.getModelKey());

                // The split again replaces every season in model.json with slices of this update's
                // data only.
                seasonalDataSplit(updateParams.getModelKey().getModelId(), data.getList(), parameters.getSeasonalSplit());
            }

            String modelDir = MLFiles.getModelModelFolderPath(modelId);

            FileUtils.zipFolder(modelDir, modelDir + ".zip");

            // update model zip to storage
            impl.persistModel(modelId, zuid);
        }

        return new JSONObject();
    }

    /**
     * This is overridden implementation of the parents method for creating new models. <br>
     * <b>No implementation is required here as train and update are implemented
     * specific to season</b>
     *
     * @param trainerParameters {@link TrainerParameters}
     * @return empty {@link JSONObject}
     */
    protected JSONObject createModel(TrainerParameters trainerParameters, AlgorithmParameters algorithmParameters) throws MLException {

        // Nothing to put here
        return new org.json.JSONObject();
    }

    /*
    Pushes training points to redis
     */
    private void pushToRedis(RPCAParameters rpcaParameters, ModelKey modelKey, List<String> trainingPoints) throws MLException {

        int seasonKey = rpcaParameters.getSeasonKey();

        // Only yesterday through three days ahead have entries. Any other key is rejected before
        // Redis is touched.
        Long expiry = SeasonExpiryCalculator.SEASON_EXPIRY.get(seasonKey);

        if (expiry == null) {

            throw new MLException(StatusCode.BAD_REQUEST, "Invalid season key.", "Season Key given : " + seasonKey, null);
        }

        Redis.getCluster().rpush(IDENTIFIER + seasonKey + modelKey.getModelId(), Utils.listToArray(trainingPoints));
        // expireAt takes epoch seconds, and the whole list expires at once, including points
        // pushed earlier.
        Redis.getCluster().expireAt(IDENTIFIER + seasonKey + modelKey.getModelId(), expiry);
    }

    private void seasonalDataSplit(final String modelId, List<String> newTrainingPoints, final int seasonalSplit) throws MLException {

        if (seasonalSplit < 1) {
            throw new MLException(StatusCode.BAD_REQUEST, "SeasonalSplit should be greater than 0", null);
        }

        // Integer division drops the trailing size % seasonalSplit points. For example, 100 points
        // over 7 seasons gives 14 each and leaves out the last 2. Fewer points than seasons gives
        // empty arrays.
        int splitFrequency = newTrainingPoints.size() / seasonalSplit;

        String modelDataDirPath
                = MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName()
                + File.separator + "model.json";

        JSONObject data = new JSONObject();

        for (int fileNo = 1; fileNo <= seasonalSplit; fileNo++) {

            List<String> season = newTrainingPoints.stream()
                    .skip((fileNo - 1) * splitFrequency)
                    .limit(splitFrequency)
                    .collect(Collectors.toList());

            // Keys run from "1" to seasonalSplit as strings, matching String.valueOf(seasonKey)
            // lookups.
            data.put(String.valueOf(fileNo), Utils.getJSONArray(season));
        }

        // Writes a fresh object, so seasons present before are not kept.
        FileUtils.writeStringAsFile(data.toString(), modelDataDirPath);
    }

    private void seasonalFileUpdate(final String modelId, final int seasonKey, List<String> newTrainingPoints) throws MLException {

        String modelDataDirPath
                = MLFiles.getModelFolderPath(modelId) + File.separator + FileUtils.Filename.MODEL_DIR.getName()
                + File.separator + "model.json";

        JSONObject existingData = FileUtils.convertFileToJson(modelDataDirPath);

        // A missing season key throws org.json's JSONException here, not MLException.
        JSONArray seasonArray = existingData.getJSONArray(String.valueOf(seasonKey));

        for (String point : newTrainingPoints) {
            // There is no window trimming here, so the season array grows with every update.
            seasonArray.put(point);
        }

        FileUtils.deleteFile(modelDataDirPath);
        FileUtils.writeStringAsFile(existingData.toString(), modelDataDirPath);
    }

    /**
     * Function to delete algorithm model and properties
     *
     * @param modelKey            model key object as {@link ModelKey}
     * @param algorithmParameters parameters for the algorithm
     * @param storage             storage medium to perform operations on as {@link Storage}
     * @return basic message object
     * @throws MLException if something goes wrong
     */
    @Override
    public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters, final Storage storage) throws MLException {


        if (storage.equals(Storage.REDIS)) {

            RPCAParameters parameters = (RPCAParameters) algorithmParameters;

            // Removes only the given season's list; the model's other seasons stay until their own
            // expiry.
            Redis.getCluster().del(IDENTIFIER + parameters.getSeasonKey() + modelKey.getModelId());

            return new org.json.JSONObject().put("message", "Model deleted");
        }
        else {

            String modelId = modelKey.getModelId();

            String zuid = modelKey.getZUID();

            // File storage removes the whole model and its properties, covering every season.
            FileStorageHandler.getImplementation().deleteModel(modelId, zuid);
            FileStorageHandler.getImplementation().deleteProperty(modelId, zuid);
            return new org.json.JSONObject().put("message", "Model deleted");
        }
    }
}
