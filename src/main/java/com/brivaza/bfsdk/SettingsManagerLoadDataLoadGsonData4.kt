package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Integers in the stored JSON come back as Double under Any.
 */
class SettingsManagerLoadDataLoadGsonData4 : TypeToken<Any>(){

}
