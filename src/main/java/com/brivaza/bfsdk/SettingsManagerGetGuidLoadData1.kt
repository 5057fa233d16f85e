package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Reads a stored JSON string value back as a Kotlin String.
 */
class SettingsManagerGetGuidLoadData1 : TypeToken<String>(){

}
