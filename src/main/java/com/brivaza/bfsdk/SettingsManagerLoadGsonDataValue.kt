package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Any target type: the caller receives a map, list, string, Double or Boolean.
 */
class SettingsManagerLoadGsonDataValue : TypeToken<Any>(){

}
