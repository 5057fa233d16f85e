package com.brivaza.bfsdk.models.appconfig;

import com.brivaza.bfsdk.models.general.BFModel;

/**
 * Parameters of a simulated live layout. The player for it is not implemented, so none are read.
 */
public class BFSimulatedLive extends BFModel {
}
