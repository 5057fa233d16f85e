package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Untyped token; callers must cast the map, list or primitive result.
 */
class SettingsManagerLoadDataLoadGsonData5 : TypeToken<Any>(){

}
