package com.brivaza.bfsdk.models.api;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * The span a schedule listing covers, kept as the server's text; null when absent.
 */
public class DateSpan extends BFModel {

    private String start;
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
