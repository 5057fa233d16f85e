package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Numbers lose their integer type here; Gson yields Double for Any.
 */
class SettingsManagerLoadDataLoadGsonData7 : TypeToken<Any>() {

}
