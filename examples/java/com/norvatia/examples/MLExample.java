package com.norvatia.examples;

import com.norvatia.ml.algo.anomalydetection.ema.EMAExecutor;
import com.norvatia.ml.algo.anomalydetection.ema.EMAParameters;
import com.norvatia.ml.algo.anomalydetection.ema.EMAQuery;
import com.norvatia.ml.algo.anomalydetection.ema.EMATrainer;
import com.norvatia.ml.wrapper.api.ModelKey;
import com.norvatia.ml.wrapper.api.Storage;
import com.norvatia.ml.wrapper.api.UpdateType;
import com.norvatia.ml.wrapper.api.algorithm.Algorithm;
import com.norvatia.ml.wrapper.api.data.FormatFlexibleData;
import com.norvatia.ml.wrapper.api.data.TimeSeriesData;
import com.norvatia.ml.wrapper.api.query.QueryParameters;
import com.norvatia.ml.wrapper.api.train.TrainerParameters;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Example: a caller of the ML library runs each job once on data it makes, and prints the answers.
 */
public class MLExample {

    public static void main(String[] args) throws Exception {
        ema();
    }

    /** Jobs 1 and 2: EMA anomaly model (file model and STRATUS), and moving averages on the fly. */
    static void ema() throws Exception {
        EMAParameters parameters = new EMAParameters(new JSONObject().put("noOfPoints", 5).put("aggregationInterval", 60)
                .put("timestampPattern", "yyyy-MM-dd HH:mm").put("zoneId", "UTC").put("noOfStds", 3));
        List<String> history = hourlyRows(LocalDateTime.of(2026, 1, 1, 0, 0), 24 * 28, -1);
        EMATrainer trainer = new EMATrainer();
        String modelId = trainer.train(new FormatFlexibleData(history), parameters);
        trainer.update(modelId, new FormatFlexibleData(hourlyRows(LocalDateTime.of(2026, 1, 29, 0, 0), 24, -1)), parameters);
        List<String> query = hourlyRows(LocalDateTime.of(2026, 1, 30, 0, 0), 24, 14);
        System.out.println("EMA anomalies: " + new EMAQuery().query(modelId, new FormatFlexibleData(query), parameters).toJSON());

        ModelKey key = new ModelKey(Algorithm.getAlgorithm("ema"), "user1");
        System.out.println("EMA STRATUS train: " + trainer.train(new TrainerParameters(key, new FormatFlexibleData(history)), parameters, Storage.STRATUS));
        trainer.update(new TrainerParameters(key, new FormatFlexibleData(hourlyRows(LocalDateTime.of(2026, 1, 29, 0, 0), 24, -1))),
                parameters, UpdateType.APPEND, Storage.STRATUS);
        System.out.println("EMA STRATUS anomalies: " + new EMAQuery().query(new QueryParameters(key, new FormatFlexibleData(query)),
                parameters, Storage.STRATUS).toJSON());

        TimeSeriesData series = new TimeSeriesData(10, 12, 11, 13, 30, 12, 11);
        System.out.println("EMA on the fly: " + new EMAExecutor().execute(series, new EMAParameters().setNoOfPoints(3), null).toJSON());
    }

    /** Hourly "timestamp,value" rows of a daily pattern; the row at spikeIndex (if any) is raised. */
    static List<String> hourlyRows(LocalDateTime start, int hours, int spikeIndex) {
        DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        List<String> rows = new ArrayList<>();
        for (int hour = 0; hour < hours; hour++) {
            LocalDateTime time = start.plusHours(hour);
            double value = 100 + 20 * Math.sin(2 * Math.PI * time.getHour() / 24) + (hour % 3);
            rows.add(time.format(format) + "," + (hour == spikeIndex ? value * 5 : value));
        }
        return rows;
    }
}
