package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Untyped load; a numeric value such as 5 returns as 5.0.
 */
class SettingsManagerLoadDataLoadGsonData11 : TypeToken<Any>(){

}
