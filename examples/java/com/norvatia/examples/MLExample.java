/*
 * Runs each ML job once on synthetic data and prints what comes back. main calls seven job methods
 * in turn, and each one builds its input from hourlyValues, hourlyRows or its own loops. It then
 * trains, updates and queries a model through the trainer and query classes, and deletes the
 * stored models. Stored models are named by a ModelKey with a random id, so every run works on new
 * models, while the file-model calls hand back an id that later calls reuse. Some calls sit in a
 * catch for MLException, so a refused request prints its message and the job goes on.
 */
package com.norvatia.examples;

import com.norvatia.ml.algo.anomalydetection.ema.EMAExecutor;
import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.algo.anomalydetection.ema.EMAQuery;
import com.norvatia.ml.algo.anomalydetection.ema.EMATrainer;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingExecutor;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingParameters;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingQuery;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.MatrixSketchingTrainer;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.StreamingAnomalyDetector;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities.MsOnDqQuery;
import com.norvatia.ml.algo.anomalydetection.matrixsketching.derivedquantities.MsOnDqTrainer;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAExecutor;
import com.norvatia.ml.algo.anomalydetection.rpca.RPCAParameters;
import com.norvatia.ml.algo.anomalydetection.srpca.SeasonExpiryCalculator;
import com.norvatia.ml.algo.anomalydetection.srpca.SeasonalRPCAQuery;
import com.norvatia.ml.algo.anomalydetection.srpca.SeasonalRPCATrainer;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainParameters;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainQuery;
import com.norvatia.ml.sequencemining.markovchain.MarkovChainTrainer;
import com.norvatia.ml.timeseries.outageprediction.OutagePredictionParameters;
import com.norvatia.ml.timeseries.outageprediction.OutagePredictionQuery;
import com.norvatia.ml.timeseries.outageprediction.OutagePredictionTrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.EpisodeData;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;
import com.norvatia.ml.wrapper.exception.MLException;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Example: a caller of the ML library runs each job once on data it makes, and prints the answers.
 */
public class MLExample {

    /**
     * Each job builds its own keys and parameters, and no state passes between these calls inside
     * this class, so the order only sets the order of the printed output.
     */
    public static void main(String[] args) throws Exception {
        ema();
        rpca();
        seasonalRpca();
        matrixSketching();
        matrixSketchingExecutor();
        markovChains();
        outagePrediction();
    }

    /** Jobs 1 and 2: EMA anomaly model (file model and STRATUS), and moving averages on the fly. */
    static void ema() throws Exception {
        // The timestampPattern is the pattern hourlyRows formats with, so the rows built below
        // match it.
        EMAParameters parameters = new EMAParameters(new JSONObject().put("noOfPoints", 5).put("aggregationInterval", 60)
                .put("timestampPattern", "yyyy-MM-dd HH:mm").put("zoneId", "UTC").put("noOfStds", 3));
        // 24 * 28 = 672 rows, four weeks from midnight; spikeIndex -1 never equals a loop index,
        // so no row is raised.
        List<String> history = hourlyRows(LocalDateTime.of(2026, 1, 1, 0, 0), 24 * 28, -1);
        EMATrainer trainer = new EMATrainer();
        // train hands back the model id, and the update and query below reach the same model only
        // through it.
        String modelId = trainer.train(new FormatFlexibleData(history), parameters);
        // The update day starts 28 days after the history start, exactly where the 672 rows end,
        // so the series has no gap.
        trainer.update(modelId, new FormatFlexibleData(hourlyRows(LocalDateTime.of(2026, 1, 29, 0, 0), 24, -1)), parameters);
        // Row 14 of the query day is raised: 100 + 20 * sin(2π * 14 / 24) + 14 % 3 = 100 - 10 + 2
        // = 92, times 5 gives 460.
        List<String> query = hourlyRows(LocalDateTime.of(2026, 1, 30, 0, 0), 24, 14);
        System.out.println("EMA anomalies: " + new EMAQuery().query(modelId, new FormatFlexibleData(query), parameters).toJSON());

        // The algorithm is looked up by name, and the key gets user1 and a fresh random model id.
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("ema"), "user1");
        // The same history and parameters as the file model, now kept under Storage.STRATUS; the
        // call's return value is printed.
        System.out.println("EMA STRATUS train: " + trainer.train(new TrainerParameters(key, new FormatFlexibleData(history)), parameters, Storage.STRATUS));
        trainer.update(new TrainerParameters(key, new FormatFlexibleData(hourlyRows(LocalDateTime.of(2026, 1, 29, 0, 0), 24, -1))),
                parameters, UpdateType.APPEND, Storage.STRATUS);
        // Queries the same raised day, so the STRATUS answer can be set against the file-model
        // answer above.
        System.out.println("EMA STRATUS anomalies: " + new EMAQuery().query(new QueryParameters(key, new FormatFlexibleData(query)),
                parameters, Storage.STRATUS).toJSON());

        TimeSeriesData series = new TimeSeriesData(10, 12, 11, 13, 30, 12, 11);
        // No model is trained or stored here; only noOfPoints is set, to 3, and the third argument
        // is null.
        System.out.println("EMA on the fly: " + new EMAExecutor().execute(series, new EMAParameters().setNoOfPoints(3), null).toJSON());
    }

    /** Job 3: RPCA outliers of one series (two weeks of hourly points, one raised at index 200). */
    static void rpca() throws Exception {
        double[] series = new double[14 * 24];
        for (int hour = 0; hour < series.length; hour++) {
            // Same curve as hourlyValues: a daily sine of amplitude 20 about 100, plus a ripple of
            // 0, 1 or 2 from hour % 3.
            series[hour] = 100 + 20 * Math.sin(2 * Math.PI * hour / 24) + (hour % 3);
        }
        // Hour 200 is 8 o'clock: 100 + 20 * sin(2π * 8 / 24) + 200 % 3 ≈ 119.32, raised by 80 to
        // 199.32.
        series[200] += 80;
        // Default parameters; the third argument is the string rpca, the name Algorithm uses for
        // RPCA.
        System.out.println("RPCA: " + new RPCAExecutor().execute(new TimeSeriesData(series), new RPCAParameters(), "rpca").toJSON());
    }

    /** Jobs 4 and 5: Seasonal RPCA, a season valid today in Redis, and a 7-season split in the object store. */
    static void seasonalRpca() throws Exception {
        SeasonalRPCATrainer trainer = new SeasonalRPCATrainer();
        SeasonalRPCAQuery query = new SeasonalRPCAQuery();
        // ISO day values run from Monday 1 to Sunday 7, so computeSeasonKey gets 2 to 8; the day
        // comes from the system clock and default zone.
        int today = SeasonExpiryCalculator.computeSeasonKey(ZonedDateTime.now().getDayOfWeek().getValue() + 1);
        // No user is given, so this key's zuid is null.
        ModelKey key = new ModelKey(Algorithm.getAlgorithm("seasonalrpca"));
        RPCAParameters parameters = new RPCAParameters(new JSONObject().put("seasonKey", today).put("window", 144));
        // Trains on one week, hours 0 to 167, with no raised point.
        trainer.train(new TrainerParameters(key, new TimeSeriesData(hourlyValues(0, 168, -1))), parameters, Storage.REDIS);
        // Queries hours 168 to 191; index 10 is hour 178, 100 + 10 + 178 % 3 = 111, raised by 1.8
        // to 199.8. Only anomaliesIndices of the first answer object is printed.
        System.out.println("SRPCA REDIS anomalies: " + query.query(new QueryParameters(key, new TimeSeriesData(hourlyValues(168, 24, 10))),
                parameters, Storage.REDIS).toJSON().getJSONObject(0).get("anomaliesIndices"));
        // setAppendList changes the shared parameters, so the query, update and delete below all
        // carry hours 192 to 203.
        parameters.setAppendList(hourlyValues(192, 12, -1));
        // Queries hours 204 to 215, the block right after the appended list; index 5, hour 209, is
        // raised by 1.8.
        System.out.println("SRPCA REDIS anomalies after 12 appended points: " + query.query(new QueryParameters(key,
                new TimeSeriesData(hourlyValues(204, 12, 5))), parameters, Storage.REDIS).toJSON().getJSONObject(0).get("anomaliesIndices"));
        // Appends hours 216 to 239, continuing from the last query block.
        trainer.update(new TrainerParameters(key, new TimeSeriesData(hourlyValues(216, 24, -1))), parameters, UpdateType.APPEND, Storage.REDIS);
        System.out.println("SRPCA REDIS delete: " + trainer.delete(key, parameters, Storage.REDIS));

        ModelKey stored = new ModelKey(Algorithm.getAlgorithm("seasonalrpca"), "user1");
        // Seven weeks, 7 * 168 = 1176 hours, trained with a seasonal split of 7.
        System.out.println("SRPCA STRATUS train: " + trainer.train(new TrainerParameters(stored, new TimeSeriesData(hourlyValues(0, 7 * 168, -1))),
                new RPCAParameters().setSeasonalSplit(7), Storage.STRATUS));
        // Season 3 with a one-week window; the query, append and delete below share this object.
        RPCAParameters season3 = new RPCAParameters().setSeasonKey(3).setWindow(168);
        // Hours 1176 to 1199 follow the trained weeks; index 10 is hour 1186, 10 o'clock with 1186
        // % 3 = 1, so 111 becomes 199.8.
        System.out.println("SRPCA STRATUS season 3 anomalies: " + query.query(new QueryParameters(stored,
                new TimeSeriesData(hourlyValues(1176, 24, 10))), season3, Storage.STRATUS).toJSON().getJSONObject(0).get("anomaliesIndices"));
        trainer.update(new TrainerParameters(stored, new TimeSeriesData(hourlyValues(1200, 24, -1))), season3, UpdateType.APPEND, Storage.STRATUS);
        // Season key 0 splits the model again from this data, with the trained seasonalSplit.
        trainer.update(new TrainerParameters(stored, new TimeSeriesData(hourlyValues(0, 7 * 168, -1))), new RPCAParameters(), UpdateType.APPEND, Storage.STRATUS);
        // Season 8 is above the split of 7 used in training; if the query throws MLException its
        // message is printed and the delete still runs.
        try {
            query.query(new QueryParameters(stored, new TimeSeriesData(hourlyValues(0, 24, -1))), new RPCAParameters().setSeasonKey(8), Storage.STRATUS);
        } catch (MLException e) {
            System.out.println("SRPCA STRATUS season 8: " + e.getMessage());
        }
        System.out.println("SRPCA STRATUS delete: " + trainer.delete(stored, season3, Storage.STRATUS));
    }

    /** Jobs 6, 7 and 9: matrix sketching on REDIS and STRATUS, and derived-quantity sketching. */
    static void matrixSketching() throws Exception {
        // history holds 200 training rows, query holds 6 test rows, and series holds the 20
        // count-like lines for the derived-quantity model.
        List<String> history = new ArrayList<>(), query = new ArrayList<>(), series = new ArrayList<>();
        for (int i = 0; i < 200; i++) { // cpu, mem, io, net follow one daily curve x as x, 2x, 3x, 4x
            double x = 100 + 20 * Math.sin(2 * Math.PI * i / 24);
            // Ripples of i % 3, i % 5, i % 4 and i % 2 keep the columns from being exactly
            // proportional; at i = 0 the row is "100.0,200.0,300.0,400.0".
            history.add((x + i % 3) + "," + (2 * x + i % 5) + "," + (3 * x + i % 4) + "," + (4 * x + i % 2));
            // Query rows carry no ripple; at i = 4, x ≈ 117.32, so mem is 938.6 where the pattern
            // gives 234.6.
            if (i < 6) query.add(x + "," + (i == 4 ? 8 * x : 2 * x) + "," + 3 * x + "," + 4 * x); // row 4: mem breaks it
        }
        // attributeOrder is a JSON array held as a string, naming the four columns in row order.
        MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("tag", 42).put("attributeOrder", "[\"cpu\",\"mem\",\"io\",\"net\"]"));
        // Set after construction, and it holds for both storage passes.
        parameters.setPreScale(false);
        MatrixSketchingTrainer trainer = new MatrixSketchingTrainer();
        for (Storage storage : new Storage[] {Storage.REDIS, Storage.STRATUS}) {
            // A fresh random model id for each storage, so the two passes use different keys.
            ModelKey key = new ModelKey(Algorithm.getAlgorithm("matrixsketching"), "user1");
            trainer.train(new TrainerParameters(key, new TimeSeriesData(history)), parameters, storage);
            // Appends the first 24 history rows again, one more day of the same curve.
            trainer.update(new TrainerParameters(key, new TimeSeriesData(history.subList(0, 24))), parameters, UpdateType.APPEND, storage);
            System.out.println("MS " + storage + " anomalies: " + new MatrixSketchingQuery().query(new QueryParameters(key, new TimeSeriesData(query)), parameters, storage).toJSON());
            System.out.println("MS " + storage + " delete: " + trainer.delete(key, parameters, storage));
        }
        for (int s = 0; s < 20; s++) { // count-like series "id,v1,...,v24": s<k> has mean 10 + k
            StringBuilder line = new StringBuilder("s" + s);
            // (j * 5 + s) % 7 runs 0 to 6, so each value is 10 + s plus an offset of -3 to 3
            // scaled by 1 + 0.2s; for s = 5, j = 0 that is 15 + 2 * 2 = 19.
            for (int j = 0; j < 24; j++) line.append(',').append(10 + s + ((j * 5 + s) % 7 - 3) * (1 + s * 0.2));
            series.add(line.toString());
        }
        ModelKey dqKey = new ModelKey(Algorithm.getAlgorithm("msondq"), "user1");
        // Only the tag is set; no attributeOrder is given here.
        MatrixSketchingParameters dqParameters = new MatrixSketchingParameters(new JSONObject().put("tag", 42));
        new MsOnDqTrainer().train(new TrainerParameters(dqKey, new TimeSeriesData(series)), dqParameters, Storage.REDIS);
        // s1 trains near 11 ± 3.6 and s7 near 17 ± 7.2, so 12 and 18 sit inside, while s5 trains
        // in 9 to 21 and 150 lies far outside.
        System.out.println("MsOnDq outliers: " + new MsOnDqQuery().query(new QueryParameters(dqKey,
                new TimeSeriesData(new JSONObject().put("s1", 12).put("s5", 150).put("s7", 18))), dqParameters, Storage.REDIS).toJSON());
        System.out.println("MsOnDq delete: " + new MsOnDqTrainer().delete(dqKey, dqParameters, Storage.REDIS));
    }

    /** Job 8: matrix sketching check of vectors with no stored model; row 17 breaks the pattern. */
    static void matrixSketchingExecutor() throws Exception {
        // 30 rows (cpu, mem, disk, net) = (x, 2x, 3x, x); row 17 has mem at x / 2.
        List<String> rows = new ArrayList<>();
        // vectors keeps the numbers for executeAlgorithm, and rows keeps the same numbers as
        // comma-separated strings for execute.
        List<List<Double>> vectors = new ArrayList<>();
        for (int i = 0; i < 30; i++) {
            // i * 7 % 11 runs over 0 to 10, so x stays between 10 and 15.
            double x = 10 + (i * 7 % 11) * 0.5;
            // Row 17: 17 * 7 % 11 = 9 gives x = 14.5, so mem is 7.25 instead of 29.
            List<Double> vector = List.of(x, i == 17 ? x / 2 : 2 * x, 3 * x, x);
            vectors.add(vector);
            rows.add(vector.get(0) + "," + vector.get(1) + "," + vector.get(2) + "," + vector.get(3));
        }
        JSONArray order = new JSONArray(List.of("cpu", "mem", "disk", "net"));
        // Both criteria run with the same criterionValue, passed as the string "0.05".
        for (String criterion : new String[] {"PERCENTAGE", "CUSTOM_AUTO_SET_THRESHOLD"}) {
            MatrixSketchingParameters parameters = new MatrixSketchingParameters(new JSONObject().put("criterion", criterion)
                    .put("criterionValue", "0.05").put("attributeOrder", order.toString()));
            System.out.println("MS executor " + criterion + ": "
                    + new MatrixSketchingExecutor().execute(new TimeSeriesData(rows), parameters, "matrixsketching").toJSON());
        }
        // Hands the numeric vectors straight in, with PERCENTAGE and 0.05 as a number instead of
        // strings.
        System.out.println("MS executor batch, deep: " + new MatrixSketchingExecutor().executeAlgorithm(vectors,
                StreamingAnomalyDetector.MatrixSketchingCriterion.PERCENTAGE, 0.05, true, false, order).toJSON());
        try {
            // Only six rows and default parameters; if the call throws MLException, its status
            // code and message are printed.
            new MatrixSketchingExecutor().execute(new TimeSeriesData(rows.subList(0, 6)), new MatrixSketchingParameters(), null);
        } catch (MLException e) {
            System.out.println("MS executor, six rows: " + e.getStatusCode() + " " + e.getMessage());
        }
    }

    /** Job 10: Markov chains on event sequences; "x" never follows "browse", "admin" was never seen. */
    static void markovChains() throws Exception {
        // 41 sequences: browse is followed by cart 20 times and by logout 20 times, and search
        // appears once.
        List<String> sequences = new ArrayList<>(Collections.nCopies(20, "login,browse,cart,pay"));
        sequences.addAll(Collections.nCopies(20, "login,browse,logout"));
        sequences.add("login,search,logout");
        // One pattern seen 20 times, one seen once, one with the step browse to x never trained,
        // and one starting from admin, which is absent from training.
        List<String> patterns = List.of("login,browse,cart,pay", "login,search,logout", "login,browse,x", "admin,browse");
        // The defaults, AUTO_HIGH, and AUTO_LOW with noOfFields 20; the keys are unquoted, which
        // the org.json parser accepts.
        for (String thresholds : new String[] { "{}", "{thresholdType:AUTO_HIGH}", "{thresholdType:AUTO_LOW,noOfFields:20}" }) {
            String modelId = new MarkovChainTrainer().train(new FormatFlexibleData(sequences), new MarkovChainParameters(new JSONObject(thresholds)));
            // No parameters go with the query; the model id alone ties it to the setting trained
            // above.
            System.out.println("Markov " + thresholds + ": " + new MarkovChainQuery().query(modelId, new FormatFlexibleData(patterns)).toJSON());
        }
        try {
            // The AUTO_LOW setting again, without noOfFields; if training throws MLException, its
            // message is printed.
            new MarkovChainTrainer().train(new FormatFlexibleData(sequences), new MarkovChainParameters(new JSONObject("{thresholdType:AUTO_LOW}")));
        } catch (MLException e) {
            System.out.println("Markov AUTO_LOW without noOfFields: " + e.getMessage());
        }
    }

    /** Jobs 11 and 12: outage prediction; training lays out the levels, updates teach the values at a timestamp. */
    static void outagePrediction() throws Exception {
        // Two levels, web and db, each with monitor A; the zeros lay out the fields, cpu and mem
        // for web and cpu only for db.
        String structure = "{web:{monitor_details:{A:{cpu:0,mem:0}}},db:{monitor_details:{A:{cpu:0}}}}";
        String outage = "{web:{C:1,M:[{ID:w1,monitor_details:{A:{cpu:90,mem:70}}}]},db:{C:1,M:[{ID:d1,monitor_details:{A:{cpu:80}}}]}}";
        // Only web, at values close to the outage above.
        String webOutage = "{web:{C:1,M:[{ID:w2,monitor_details:{A:{cpu:92,mem:72}}}]}}";
        String calm = "{web:{C:1,M:[{ID:w3,monitor_details:{A:{cpu:5,mem:3}}}]},db:{C:1,M:[{ID:d3,monitor_details:{A:{cpu:2}}}]}}";
        OutagePredictionTrainer trainer = new OutagePredictionTrainer();
        OutagePredictionQuery query = new OutagePredictionQuery();
        // nanoTime % 100000 gives a tag under 100000 in magnitude that differs between runs, and
        // this one object is shared by both storage passes.
        OutagePredictionParameters parameters = new OutagePredictionParameters(new JSONObject().put("tag", System.nanoTime() % 100000));
        // One pass for each Storage constant, REDIS then STRATUS.
        for (Storage storage : Storage.values()) {
            ModelKey key = new ModelKey(Algorithm.getAlgorithm("outageprediction"), "user1");
            // Training takes only the structure; on the second pass the parameters still hold the
            // timestamp 2000 left by the first pass.
            trainer.train(new TrainerParameters(key, new EpisodeData(structure)), parameters, storage);
            // The timestamp is set on the shared parameters before the update, so it applies to
            // that update.
            parameters.setTimestamp(1000);
            trainer.update(new TrainerParameters(key, new EpisodeData(outage)), parameters, UpdateType.APPEND, storage);
            System.out.println("Outage " + storage + " like 1000: " + query.query(new QueryParameters(key, new EpisodeData(outage)), parameters, storage).toJSON());
            System.out.println("Outage " + storage + " calm: " + query.query(new QueryParameters(key, new EpisodeData(calm)), parameters, storage).toJSON());
            parameters.setTimestamp(2000);
            trainer.update(new TrainerParameters(key, new EpisodeData(webOutage)), parameters, UpdateType.APPEND, storage);
            System.out.println("Outage " + storage + " web only: " + query.query(new QueryParameters(key, new EpisodeData(webOutage)), parameters, storage).toJSON());
            System.out.println("Outage " + storage + " delete: " + trainer.delete(key, parameters, storage));
            try {
                // The model was just deleted; if querying it throws MLException, the message is
                // printed and the loop moves on.
                query.query(new QueryParameters(key, new EpisodeData(outage)), parameters, storage);
            } catch (MLException e) {
                System.out.println("Outage " + storage + " query after delete: " + e.getMessage());
            }
        }
    }

    /** Hourly values of a daily pattern from hour 'from'; the value at spikeIndex (if any) is raised. */
    static List<String> hourlyValues(int from, int count, int spikeIndex) {
        List<String> values = new ArrayList<>();
        // hour counts absolute hours from 'from', so the daily phase and the hour % 3 ripple
        // continue across calls.
        for (int hour = from; hour < from + count; hour++) {
            double value = 100 + 20 * Math.sin(2 * Math.PI * hour / 24) + (hour % 3);
            // spikeIndex counts from 'from', so -1 raises nothing; for from = 168 the first value
            // is 100 + 0 + 168 % 3 = "100.0".
            values.add(String.valueOf(hour - from == spikeIndex ? value * 1.8 : value));
        }
        return values;
    }

    /** Hourly "timestamp,value" rows of a daily pattern; the row at spikeIndex (if any) is raised. */
    static List<String> hourlyRows(LocalDateTime start, int hours, int spikeIndex) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        List<String> rows = new ArrayList<>();
        for (int hour = 0; hour < hours; hour++) {
            LocalDateTime time = start.plusHours(hour);
            // The sine takes the row's clock hour but the ripple takes the row index; from
            // midnight, row 6 is 100 + 20 * 1 + 0 = 120.0.
            double value = 100 + 20 * Math.sin(2 * Math.PI * time.getHour() / 24) + (hour % 3);
            // The raised row is five times its value, a larger jump than the 1.8 of hourlyValues.
            rows.add(time.format(format) + "," + (hour == spikeIndex ? value * 5 : value));
        }
        return rows;
    }
}
