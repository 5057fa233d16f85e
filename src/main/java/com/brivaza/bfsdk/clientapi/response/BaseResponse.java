package com.brivaza.bfsdk.clientapi.response;

/**
 * Paging shared by every API reply: JSON "page" and "num_pages". Both read 0 when absent.
 */
public class BaseResponse {

    protected int page;
    protected int numPages;

    public int getPage() {
        return page;
    }

    public int getNumPages() {
        return numPages;
    }
}
