/*
 * Wraps a list of BFSection items on top of BaseResponse, stored and returned by reference.
 */
package com.brivaza.bfsdk.clientapi.response;

import com.brivaza.bfsdk.models.api.BFSection;

import java.util.List;

public class SectionResponse extends BaseResponse {

    /**
     * Stays null until setSections is called.
     */
    private List<BFSection> sections;

    public List<BFSection> getSections() {
        return sections;
    }

    public void setSections(List<BFSection> sections) {
        this.sections = sections;
    }
}
