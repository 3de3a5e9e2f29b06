package com.norvatia.ml.wrapper.api.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Lines of text whose format the algorithm itself reads.
 */
public class FormatFlexibleData implements Data {

    private final List<String> list;

    public FormatFlexibleData(List<String> list) {
        this.list = new ArrayList<>(list);
    }

    public List<String> getList() {
        return list;
    }
}
