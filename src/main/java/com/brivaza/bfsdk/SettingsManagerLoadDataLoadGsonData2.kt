package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Any target type: JSON objects become maps and numbers become Double.
 */
class SettingsManagerLoadDataLoadGsonData2 : TypeToken<Any>(){

}
