/*
 * Loads a serialized outage model and runs one prediction on the query's episode. For STRATUS
 * storage the model comes from a Redis cache key "op" plus model id, or on a miss from the fetched
 * model file, which is then cached. For other storage it is read from the Redis hash "op" plus
 * tag, field model id. Either way an OutagePredictor is built from the tree and its predictOutage
 * result is returned.
 */
package com.norvatia.ml.timeseries.outageprediction;

import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.AlgorithmParameters;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.query.Query;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.query.QueryResponse;
import com.norvatia.ml.wrapper.conf.MLFiles;
import com.norvatia.ml.wrapper.exception.MLException;
import com.norvatia.ml.wrapper.redis.Redis;
import com.norvatia.ml.wrapper.util.KryoWrapper;

import javax.swing.tree.DefaultMutableTreeNode;

public class OutagePredictionQuery extends Query {

  protected QueryResponse queryModel(QueryParameters queryParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException {
    return null;
  }

  public QueryResponse query(QueryParameters queryParameters,
      AlgorithmParameters algorithmParameters, Storage storage) throws MLException {

    String modelId = queryParameters.getModelKey().getModelId();

    DefaultMutableTreeNode outageModel = null;


    if (storage.equals(Storage.STRATUS)) {
      // Locks on the interned model id so concurrent queries for one model do not both miss the
      // cache and fetch and write it at once; different models do not block each other.
      synchronized (modelId.intern()) {
        if (!Redis.getCluster().exists(("op" + modelId).getBytes())) {
          super.fetchModel(queryParameters.getModelKey(), storage);
          // Checked after the fetch and before deserializing, so a model stored by another
          // algorithm fails here rather than during Kryo decoding.
          super.checkAlgorithmMisMatch(queryParameters.getModelKey());
          outageModel = KryoWrapper.fileToObject(MLFiles.getOutagePredictionModelPath(modelId),
              DefaultMutableTreeNode.class);
          // setting expiry to 3 hours
          Redis.getCluster().setex(("op" + modelId).getBytes(), 10800,
              KryoWrapper.objectToBytes(outageModel));
        } else
          outageModel = KryoWrapper.bytesToObject(
              Redis.getCluster().get(("op" + modelId).getBytes()), DefaultMutableTreeNode.class);

      }
    } else {
      // This branch needs the tag, so the parameters must be OutagePredictionParameters or the
      // cast throws ClassCastException.
      OutagePredictionParameters opParams = (OutagePredictionParameters) algorithmParameters;
      outageModel = KryoWrapper.bytesToObject(Redis.getCluster()
          .hget(("op" + opParams.getTag()).getBytes(), modelId.getBytes()),
          DefaultMutableTreeNode.class);

    }
    OutagePredictor op = new OutagePredictor(outageModel);
    String currentEpisode = ((EpisodeData) queryParameters.getData()).getEpisode();
    return op.predictOutage(currentEpisode);
  }
}
