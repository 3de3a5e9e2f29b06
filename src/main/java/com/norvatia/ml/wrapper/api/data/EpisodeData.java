package com.norvatia.ml.wrapper.api.data;

/**
 * One episode, as the JSON text the outage predictor reads.
 */
public class EpisodeData implements Data {

    private final String episode;

    public EpisodeData(String episode) {
        this.episode = episode;
    }

    public String getEpisode() {
        return episode;
    }
}
