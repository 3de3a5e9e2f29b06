/*
 * Trains, updates and deletes outage models in one of two stores. With REDIS storage the
 * Kryo-serialized model tree lives in the Redis hash "op" plus tag under the model id as field.
 * Other storage writes it to the model file, zips the model folder and persists it through
 * FileStorageHandler. Update reads the model, applies the new episode with the parameter
 * timestamp, and writes it back the same way. For file storage, update and delete also remove the
 * "op" plus model id cache key that queries fill.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.train.Trainer;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.storage.FileStorageHandler;
import com.norvatia.ml.wrapper.util.FileUtils;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONObject;

public class OutagePredictionTrainer extends Trainer {
  /**
   * Matches the "op" prefix used in the Redis keys here, though those keys are built from the
   * literal.
   */
  public static final String IDENTIFIER = "op";

  @Override
  public JSONObject train(TrainerParameters trainerParams, AlgorithmParameters algorithmParams,
      Storage storage) throws MLException {
    ModelKey modelKey = trainerParams.getModelKey();
    String currentEpisode = ((EpisodeData) trainerParams.getData()).getEpisode();
    // The predictor builds its model tree from the first episode string; getOutageModel then
    // supplies the tree that is serialized.
    OutagePredictor op = new OutagePredictor(currentEpisode);
    OutagePredictionParameters opParam = (OutagePredictionParameters) algorithmParams;
    if (storage.equals(Storage.REDIS)) {
      Redis.getCluster().hset(("op" + opParam.getTag()).getBytes(),
          modelKey.getModelId().getBytes(), KryoWrapper.objectToBytes(op.getOutageModel()));
    } else {
      KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelKey.getModelId()),
          op.getOutageModel());
      // Writes an empty JSON of extra properties alongside the trainer and algorithm parameters.
      super.writeProperties(trainerParams, algorithmParams, new JSONObject());
      String modelDir = MLFiles.getModelModelFolderPath(modelKey.getModelId());
      // Zipping must follow the model and property writes so the archive holds both before
      // persistModel uploads it.
      FileUtils.zipFolder(modelDir, modelDir + ".zip");
      FileStorageHandler impl = FileStorageHandler.getImplementation();
      impl.persistModel(modelKey.getModelId(), modelKey.getZUID());
      impl.persistProperty(modelKey.getModelId(), modelKey.getZUID());
    }
    // Both storage branches report only the model id.
    return new JSONObject().put("modelId", modelKey.getModelId());
  }


  protected JSONObject createModel(TrainerParameters trainerParameters,
      AlgorithmParameters algorithmParameters) throws MLException

  {
    return null;
  }

  public JSONObject update(TrainerParameters updateParams, AlgorithmParameters algorithmParams,
      UpdateType updateType, Storage storage) throws MLException {

    OutagePredictionParameters opParams = (OutagePredictionParameters) algorithmParams;
    if (storage.equals(Storage.REDIS)) {
      String currentEpisode = ((EpisodeData) updateParams.getData()).getEpisode();
      DefaultMutableTreeNode outageModel = KryoWrapper.bytesToObject(
          Redis.getCluster().hget(("op" + opParams.getTag()).getBytes(),
              updateParams.getModelKey().getModelId().getBytes()),
          DefaultMutableTreeNode.class);
      OutagePredictor op = new OutagePredictor(outageModel);
      // The parameter timestamp is passed with the episode; it defaults to 0 if never set.
      op.updateOutageModel(currentEpisode,
          opParams.getTimestamp());
      Redis.getCluster().hset(("op" + opParams.getTag()).getBytes(),
          updateParams.getModelKey().getModelId().getBytes(),
          KryoWrapper.objectToBytes(op.getOutageModel()));
    } else {
      String modelId = updateParams.getModelKey().getModelId();
      String zuid = updateParams.getModelKey().getZUID();
      FileStorageHandler impl = FileStorageHandler.getImplementation();
      impl.fetchModel(modelId, zuid);
      impl.fetchProperty(modelId, zuid);
      // Verifies the stored properties belong to this algorithm before the archive is unpacked and
      // the model is deserialized.
      checkAlgorithmMisMatch(updateParams.getModelKey());
      // Restores the model folder from the fetched zip so the model file read next exists locally.
      FileUtils.unzipFolder(MLFiles.getModelZipPath(modelId),
          MLFiles.getModelModelFolderPath(modelId));
      String currentEpisode = ((EpisodeData) updateParams.getData()).getEpisode();
      DefaultMutableTreeNode outageModel = KryoWrapper
          .fileToObject(MLFiles.getOutagePredictionModelPath(modelId),
              DefaultMutableTreeNode.class);
      OutagePredictor op = new OutagePredictor(outageModel);
      op.updateOutageModel(currentEpisode,
          opParams.getTimestamp());
      KryoWrapper.objectToFile(MLFiles.getOutagePredictionModelPath(modelId),
          op.getOutageModel());
      // Re-zips the folder holding the rewritten model so the persisted archive carries the
      // update; properties are not re-persisted.
      String modelDir = MLFiles.getModelModelFolderPath(modelId);
      FileUtils.zipFolder(modelDir, modelDir + ".zip");
      impl.persistModel(modelId, zuid);
      // Clears the query-side cache key so a later STRATUS query reloads the updated file instead
      // of the copy cached for up to three hours.
      Redis.getCluster().del("op" + modelId);
    }
    return new JSONObject();
  }

  @Override
  public JSONObject delete(ModelKey modelKey, AlgorithmParameters algorithmParameters,
      Storage storage) throws MLException {
    if (storage.equals(Storage.REDIS)) {
      OutagePredictionParameters parameters = (OutagePredictionParameters) algorithmParameters;
      // Removes only this model's field from the tag's hash; other models under the same tag stay.
      Redis.getCluster().hdel("op" + parameters.getTag(), modelKey.getModelId());
      return new JSONObject().put("message", "Model deleted");
    }
    // Models not kept in REDIS are deleted by the shared Trainer logic, after their query cache
    // entry is removed.
    Redis.getCluster().del("op" + modelKey.getModelId());
    return super.delete(modelKey, algorithmParameters, storage);
  }
}
