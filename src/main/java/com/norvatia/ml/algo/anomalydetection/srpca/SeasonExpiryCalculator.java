package com.norvatia.ml.algo.anomalydetection.srpca;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Expiry Scheduler Task for Seasonal RPCA
 */
public class SeasonExpiryCalculator extends TimerTask {

    public static final Map<Integer, Long> SEASON_EXPIRY = new HashMap<>(7);
    public static final long SECONDS_PER_DAY = 86400L;
    public static final long LAG_BUFFER_SECONDS = 1800L;
    public static final Logger LOGGER
            = Logger.getLogger(SeasonExpiryCalculator.class.getName());

    /**
     * Utility function to check if the computed season key is more than 7 or less than 1
     *
     * @param seasonKey season key
     * @return finalized season key
     */
    public static int computeSeasonKey(int seasonKey) {

        // Wraps a key by one week only, so inputs must lie in -6..14. For example, 8 becomes 1 and
        // 0 becomes 7.
        if (seasonKey > 7) {

            return seasonKey - 7;
        }
        else if (seasonKey < 1) {

            return seasonKey + 7;
        }
        else {

            return seasonKey;
        }
    }

    public static void populateExpiry() {

        // getDayOfWeek runs from Monday=1 to Sunday=7, so the +1 shift makes Sunday key 1 and
        // Saturday key 7.
        int currentSeasonKey = computeSeasonKey(ZonedDateTime.now().getDayOfWeek().getValue() + 1);

        // Last second of today in the system zone. Each stored expiry adds whole days plus
        // LAG_BUFFER_SECONDS, so a day's season lasts until 00:29:59 the next day.
        long currentSeasonExpiryEpoch = ZonedDateTime.now().withHour(23).withMinute(59).withSecond(59).toEpochSecond();
        SEASON_EXPIRY.put(currentSeasonKey, currentSeasonExpiryEpoch + LAG_BUFFER_SECONDS);
        SEASON_EXPIRY.put(computeSeasonKey(currentSeasonKey - 1), currentSeasonExpiryEpoch - SECONDS_PER_DAY + LAG_BUFFER_SECONDS);
        SEASON_EXPIRY.put(computeSeasonKey(currentSeasonKey + 1), currentSeasonExpiryEpoch + SECONDS_PER_DAY + LAG_BUFFER_SECONDS);
        SEASON_EXPIRY.put(computeSeasonKey(currentSeasonKey + 2), currentSeasonExpiryEpoch + SECONDS_PER_DAY * 2 + LAG_BUFFER_SECONDS);
        SEASON_EXPIRY.put(computeSeasonKey(currentSeasonKey + 3), currentSeasonExpiryEpoch + SECONDS_PER_DAY * 3 + LAG_BUFFER_SECONDS);

        // Drops the keys outside yesterday to three days ahead, which leaves exactly five accepted
        // keys.
        SEASON_EXPIRY.remove(computeSeasonKey(currentSeasonKey - 2));
        SEASON_EXPIRY.remove(computeSeasonKey(currentSeasonKey + 4));

        StringBuilder stringBuilder = new StringBuilder("SeasonExpiryMap:\n");

        SEASON_EXPIRY.forEach((k, v) -> {

            ZonedDateTime timestamp = ZonedDateTime.ofInstant(Instant.ofEpochSecond(v), ZoneId.systemDefault());

            stringBuilder.append(k + " => " + timestamp + "\n");
        });

        LOGGER.log(Level.INFO, stringBuilder.toString());
    }

    @Override
    public void run() {

        populateExpiry();
    }
}
