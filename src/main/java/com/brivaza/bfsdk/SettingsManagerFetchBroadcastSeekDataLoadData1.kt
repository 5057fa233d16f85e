package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Subclassing captures the generic type, so Gson rebuilds a list of BroadcastSeekData.
 */
class SettingsManagerFetchBroadcastSeekDataLoadData1 : TypeToken<ArrayList<SettingsManager.BroadcastSeekData>>(){

}
