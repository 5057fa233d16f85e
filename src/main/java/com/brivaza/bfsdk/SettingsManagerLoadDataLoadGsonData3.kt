package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * No concrete type, so Gson returns generic maps, lists or primitives.
 */
class SettingsManagerLoadDataLoadGsonData3 : TypeToken<Any>(){

}
