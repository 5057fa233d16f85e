package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Gson default mapping applies since Any names no concrete class.
 */
class SettingsManagerLoadDataLoadGsonData12 : TypeToken<Any>(){

}
