package com.brivaza.bfsdk.models.api;

import java.util.Date;

/**
 * Public fields with no checks or accessors; creationDate is null until a caller sets it.
 */
public class CachedGeoBlockStatus {
    public int vmapHash;
    public boolean isGeoBlocked;
    public String geoBlockReason;
    public Date creationDate;
}
