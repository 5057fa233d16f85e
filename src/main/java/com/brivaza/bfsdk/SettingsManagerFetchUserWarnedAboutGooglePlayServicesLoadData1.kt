package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

/**
 * Boxed Boolean, so a stored JSON null yields null rather than false.
 */
class SettingsManagerFetchUserWarnedAboutGooglePlayServicesLoadData1 : TypeToken<Boolean>(){

}
