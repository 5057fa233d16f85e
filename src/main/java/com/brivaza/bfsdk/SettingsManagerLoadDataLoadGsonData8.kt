package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Result shape follows the stored JSON, not any declared model class.
 */
class SettingsManagerLoadDataLoadGsonData8 : TypeToken<Any>(){

}
