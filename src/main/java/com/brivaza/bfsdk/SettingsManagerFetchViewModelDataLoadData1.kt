package com.brivaza.bfsdk

import com.brivaza.bfsdk.viewmodels.ContentViewModelSavedData
import com.google.gson.reflect.TypeToken

/**
 * Type reference used to restore ContentViewModelSavedData from stored JSON.
 */
class SettingsManagerFetchViewModelDataLoadData1 : TypeToken<ContentViewModelSavedData>(){

}
