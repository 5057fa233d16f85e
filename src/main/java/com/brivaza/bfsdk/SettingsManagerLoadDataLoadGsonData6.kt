package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Any gives Gson no class, so objects deserialize as string-keyed maps.
 */
class SettingsManagerLoadDataLoadGsonData6 : TypeToken<Any>(){

}
