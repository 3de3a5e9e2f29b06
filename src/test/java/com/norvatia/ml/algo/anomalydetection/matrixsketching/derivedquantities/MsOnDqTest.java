/*
 * Trains the msondq model on twenty comma-separated series, queries it twice through the Redis
 * store and then deletes it. The query helper wraps a JSON object of series name to value, runs
 * MsOnDqQuery and returns the "outliers" object from the first result element, so an empty key set
 * means nothing was flagged. The same key and parameters object are used for training, both
 * queries and deletion. The random tag gives each run different parameters.
 */
package com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class MsOnDqTest {

    @Test
    void trainQueryReportsFarOffValuesDelete() throws MLException {
        // Twenty count-like series: s<k> has mean 10 + k and a spread growing with k.
        List<String> lines = new ArrayList<>();
        for (int s = 0; s < 20; s++) {
            StringBuilder line = new StringBuilder("s" + s);
            for (int i = 0; i < 24; i++) {
                // Each line is the series name followed by 24 values. The term (i * 5 + s) % 7 - 3
                // cycles through -3 to 3 and is scaled by 1 + 0.2 * s. For s = 5 and i = 0 that is
                // 10 + 5 + 2 * 2 = 19, and s5 stays within 9 to 21, so 150 lies far outside it.
                line.append(',').append(10 + s + ((i * 5 + s) % 7 - 3) * (1 + s * 0.2));
            }
            lines.add(line.toString());
        }
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("msondq"), "user1");
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("tag", new Random().nextInt(1_000_000_000)));
        MsOnDqTrainer trainer = new MsOnDqTrainer();
        // Training returns a JSON object whose "modelId" must equal the id of the key it was
        // given.
        assertEquals(key.getModelId(), trainer.train(new TrainerParameters(key, new TimeSeriesData(lines)), parameters, Storage.REDIS).getString("modelId"));

        // s1, s3 and s7 sit inside their trained ranges, while s12 ranges from about 11.8 to 32.2,
        // so 240 is flagged along with 150 for s5.
        JSONObject outliers = query(key, parameters, new JSONObject().put("s1", 12).put("s3", 13).put("s5", 150).put("s7", 18).put("s12", 240));
        assertEquals(Set.of("s5", "s12"), outliers.keySet());
        // The reported figure is the queried value itself.
        assertEquals(150, outliers.getDouble("s5"));
        // An outlier is not folded into its series: ordinary values of s5 and s12 stay ordinary.
        assertEquals(Set.of(), query(key, parameters, new JSONObject().put("s5", 15).put("s12", 22).put("s2", 12)).keySet());

        trainer.delete(key, parameters, Storage.REDIS);
        // Once the model is deleted, a query on the same key fails with MLException.
        assertThrows(MLException.class, () -> query(key, parameters, new JSONObject().put("s1", 12)));
    }

    private static JSONObject query(ModelKey key, MatrixSketchingParameters parameters, JSONObject values) throws MLException {
        return new MsOnDqQuery().query(new QueryParameters(key, new TimeSeriesData(values)), parameters, Storage.REDIS)
                .toJSON().getJSONObject(0).getJSONObject("outliers");
    }
}
