package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Keeps the element type, so entries come back as Long, not Double.
 */
class SettingsManagerFetchFavoredSitesLoadData1 : TypeToken<ArrayList<Long>>(){

}
