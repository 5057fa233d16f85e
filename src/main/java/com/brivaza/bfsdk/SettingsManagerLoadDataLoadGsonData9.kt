package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Generic fallback token: objects, arrays and numbers map to Gson defaults.
 */
class SettingsManagerLoadDataLoadGsonData9 : TypeToken<Any>(){

}
