package com.valdelin.demo.sleepdata;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Root object of the sleep data JSON: the list of nights under "data".
 */
public class SleepDataList {
    @Expose
    @SerializedName("data")
    private List<SleepData> data = null;

    public List<SleepData> getData() {
        return data;
    }

    public void setData(List<SleepData> data) {
        this.data = data;
    }
}
