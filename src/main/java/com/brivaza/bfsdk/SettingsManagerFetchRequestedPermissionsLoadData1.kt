package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * Same shape as notification topics: a stored JSON array of strings.
 */
class SettingsManagerFetchRequestedPermissionsLoadData1 : TypeToken<ArrayList<String>>() {

}
