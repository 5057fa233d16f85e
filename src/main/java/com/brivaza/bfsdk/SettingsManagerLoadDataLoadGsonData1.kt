package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * With Any, Gson picks defaults: maps, lists, strings, and Double numbers.
 */
class SettingsManagerLoadDataLoadGsonData1 : TypeToken<Any>(){

}
