package com.brivaza.bfsdk

import com.brivaza.bfsdk.adapters.Location
import com.google.gson.reflect.TypeToken

/**
 * Captures Location.Info as the runtime type for Gson to deserialize into.
 */
class SettingsManagerFetchLastLocationForSourceLoadData1 : TypeToken<Location.Info>() {

}
