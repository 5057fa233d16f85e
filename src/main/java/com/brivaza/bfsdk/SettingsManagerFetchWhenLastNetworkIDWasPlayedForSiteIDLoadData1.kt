package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Captures LastPlayedNetworkIDData so Gson builds that class, not a map.
 */
class SettingsManagerFetchWhenLastNetworkIDWasPlayedForSiteIDLoadData1 : TypeToken<SettingsManager.LastPlayedNetworkIDData>(){

}
