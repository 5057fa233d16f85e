/*
 * Reads a bundled JSON asset into a BootStrapConfigModel and returns the app-config URL that
 * matches the given ConfigType. The private helper supplies the asset text, Gson parses it, and
 * the Redirect URL is derived from the release URL.
 */
package com.brivaza.bfcommon

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException

class BootStrapConfig {

    companion object {
        /**
         * Set to Release; getAppConfigURL does not read it, because its parameter of the same name
         * shadows it.
         */
        val configType = ConfigType.Release

        fun getAppConfigURL(configType: ConfigType, context: Context) : String {

            // The asset is re-read and re-parsed on every call; nothing is cached.
            val jsonFileString = getJsonDataFromAsset(context, "bootstrapConfig.json")
            val gson = Gson()
            val bootStrapConfigModelType = object : TypeToken<BootStrapConfigModel>() {}.type
            val configModel: BootStrapConfigModel = gson.fromJson(jsonFileString, bootStrapConfigModelType)

            return when (configType) {

                ConfigType.Release -> configModel.releaseAppConfigUrl
                ConfigType.Debug -> configModel.debugAppConfigUrl
                ConfigType.Redirect -> {
                        //insert "redirect" before the last "/" of the release URL
                        val index = configModel.releaseAppConfigUrl.lastIndexOf("/")
                        StringBuilder(configModel.releaseAppConfigUrl).insert(index, "redirect").toString()
                    }
            }
        }

        private fun getJsonDataFromAsset(context: Context, fileName: String): String? {

            val jsonString: String
            try {
                // use closes the reader, and with it the asset stream, even when readText throws.
                jsonString = context.assets.open(fileName).bufferedReader().use { it.readText() }
            } catch (ioException: IOException) {
                ioException.printStackTrace()
                return null
            }
            return jsonString
        }

    }
}
