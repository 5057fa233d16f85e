package com.brivaza.bfsdk

import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.google.gson.reflect.TypeToken

/**
 * Anonymous-subclass pattern lets Gson see AppAuthTokenUser despite generic type erasure.
 */
class SettingsManagerFetchLoggedInAppAuthTokenUserLoadData1 : TypeToken<AppAuthTokenUser>(){

}
