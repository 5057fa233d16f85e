package com.brivaza.bfsdk

import com.google.gson.reflect.TypeToken

import java.util.ArrayList

/**
 * The generic argument survives erasure here, giving Gson a typed String list.
 */
class SettingsManagerFetchNotificationTopicsLoadData1 : TypeToken<ArrayList<String>>() {

}
