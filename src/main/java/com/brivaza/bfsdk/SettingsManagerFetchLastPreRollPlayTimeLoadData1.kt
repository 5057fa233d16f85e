package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

import java.util.Date

/**
 * Gson reads the stored value back as a Date.
 */
class SettingsManagerFetchLastPreRollPlayTimeLoadData1 : TypeToken<Date>() {

}
