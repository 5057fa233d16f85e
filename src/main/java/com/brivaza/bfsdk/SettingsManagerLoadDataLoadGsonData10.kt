package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Any target means JSON arrays come back as plain untyped lists.
 */
class SettingsManagerLoadDataLoadGsonData10 : TypeToken<Any>(){

}
