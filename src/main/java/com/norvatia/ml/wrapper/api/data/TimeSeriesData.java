package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A series given as strings (one row each) or as doubles, or a query given as JSON. The train and
 * query list sizes say how many leading points are training points and how many trailing points
 * are queried.
 */
public class TimeSeriesData implements Data {

    private List<String> list;
    private ArrayList<Double> doubleList;
    private JSONObject queryJSON;
    private int trainListSize;
    private int queryListSize;

    public TimeSeriesData(List<String> list) {
        this.list = new ArrayList<>(list);
    }

    public TimeSeriesData(double... values) {
        this.doubleList = new ArrayList<>(values.length);
        for (double value : values) {
            this.doubleList.add(value);
        }
    }

    public TimeSeriesData(JSONObject queryJSON) {
        this.queryJSON = queryJSON;
    }

    public List<String> getList() {
        return list;
    }

    public void setList(List<String> list) {
        this.list = list;
    }

    public ArrayList<Double> getDoubleList() {
        return doubleList;
    }

    public int getTrainListSize() {
        return trainListSize;
    }

    public void setTrainListSize(int trainListSize) {
        this.trainListSize = trainListSize;
    }

    public int getQueryListSize() {
        return queryListSize;
    }

    public void setQueryListSize(int queryListSize) {
        this.queryListSize = queryListSize;
    }

    public boolean isQueryJSON() {
        return queryJSON != null;
    }

    public JSONObject getQueryJSON() {
        return queryJSON;
    }
}
