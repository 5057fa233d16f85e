/*
 * Stores the SDK's settings in one private SharedPreferences file, with each value's preference
 * name given by a DataKey subclass through fullKey(). The public fetch, save and remove helpers
 * all go through loadData, saveData and removeData, which reopen the file on every call using the
 * Context they are given. The reified type decides how a value is stored: Int, Long, String,
 * Boolean and Float use the typed put and get calls, and any other type is written as a JSON
 * string by Gson, with a Uri adapter on both write and read. Many keys carry a domain string, so
 * values for different domains are kept apart, and reset clears one domain's user data along with
 * the shared caches. Writes use apply(), so they are queued and not yet on disk when a method
 * returns.
 */
package com.brivaza.bfsdk

import android.content.Context
import android.net.Uri
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.models.api.AppAuthTokenUser
import com.brivaza.bfsdk.viewmodels.ContentViewModelSavedData
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.Date
import java.util.UUID

/**
 * Singleton with no mutable settings state of its own; every read and write goes straight to the
 * preferences file.
 */
public object SettingsManager {

    private val TAG = "SettingsManager"

    /**
     * The first call makes a random UUID and stores it, and later calls return that stored string.
     * Because it is a String, it is saved as a plain preference value rather than as JSON.
     */
    fun getGUID(context: Context): String {
        var token = SettingsManager.loadData<String>(context, SettingsManager.DataKey.GUID)
        if (token == null) {
            token = UUID.randomUUID().toString()
            SettingsManager.saveData(context, SettingsManager.DataKey.GUID, token)
        }
        Log.debug(TAG, "Fetched GUID: $token")
        return token
    }

    public fun fetchRequestedPermissions(context: Context): ArrayList<String> {
        return SettingsManager.loadData(context, SettingsManager.DataKey.PermissionsRequested) ?: arrayListOf()
    }

    /**
     * union gives a set, so each permission is kept once: stored [A, B] plus [B, C] saves [A, B,
     * C]. A set is not one of the simple types, so it is written as a JSON array, which loads back
     * as ArrayList<String>.
     */
    fun saveRequestedPermissions(context: Context, permission: ArrayList<String>) {
        val permissions = fetchRequestedPermissions(context)

        val forSave = permissions.union(permission)
        SettingsManager.saveData(context, SettingsManager.DataKey.PermissionsRequested, forSave)
    }

    fun fetchFavoredSites(context: Context, domain: String): ArrayList<Long> {
        return SettingsManager.loadData(context, SettingsManager.DataKey.FavoredSites(domain)) ?: arrayListOf()
    }

    fun saveFavoredSites(context: Context, favoriteSiteIds: ArrayList<Long>, domain: String) {
        SettingsManager.saveData(context, SettingsManager.DataKey.FavoredSites(domain), favoriteSiteIds)
    }

    /**
     * The ID is appended even if it is already in the list; removeFavoredSite then removes every
     * copy, because it uses removeAll.
     */
    fun saveFavoredSite(context: Context, siteID: Long, domain: String) {
        val favoriteSiteIds = SettingsManager.fetchFavoredSites(context, domain)
        favoriteSiteIds.add(siteID)
        saveFavoredSites(context, favoriteSiteIds, domain)
    }

    fun removeFavoredSite(context: Context, siteID: Long, domain: String) {
        val favoriteSiteIds = SettingsManager.fetchFavoredSites(context, domain)
        favoriteSiteIds.removeAll { it == siteID }
        saveFavoredSites(context, favoriteSiteIds, domain)
    }

    fun removeAllFavoredSites(context: Context, domain: String) {
        removeData(context, SettingsManager.DataKey.FavoredSites(domain))
    }

    fun fetchNotificationTopics(context: Context): ArrayList<String> {
        return loadData(context, SettingsManager.DataKey.Notifications) ?: arrayListOf()
    }

    fun saveNotificationTopics(context: Context, topics: ArrayList<String>) {
        saveData(context, SettingsManager.DataKey.Notifications, topics)
    }

    fun fetchLoggedInAppAuthTokenUser(context: Context, domain: String): AppAuthTokenUser? {
        return loadData(context, SettingsManager.DataKey.AppAuthTokenUser(domain))
    }

    fun saveLoggedInAppAuthTokenUser(context: Context, user: AppAuthTokenUser, domain: String) {
        saveData(context, SettingsManager.DataKey.AppAuthTokenUser(domain), user)
    }

    fun removeLoggedInAppAuthTokenUser(context: Context, domain: String) {
        removeData(context, SettingsManager.DataKey.AppAuthTokenUser(domain))
    }

    /**
     * Returns 0 when no saved entry has this broadcast ID, which reads the same as a position
     * saved at the very start.
     */
    fun fetchBroadcastSeekPosition(context: Context, forBroadcastID: Long, domain: String): Long {
        val savedData = fetchBroadcastSeekData(context, domain)
        val broadcastSeekData = savedData.firstOrNull { it.broadcastID == forBroadcastID }
        broadcastSeekData?.let {
            return it.seekPosition
        }
        return 0
    }

    public fun fetchBroadcastSeekData(context: Context, domain: String): java.util.ArrayList<BroadcastSeekData> {
        return loadData(context, SettingsManager.DataKey.BroadcastSeekPositions(domain)) ?: arrayListOf()
    }

    /**
     * Keeps one entry per broadcast in a list ordered from oldest to newest save, so the cap below
     * always drops the least recently saved broadcast.
     */
    fun saveBroadcastSeekPosition(context: Context, seekPosition: Long, broadcastID: Long, domain: String) {
        val data = BroadcastSeekData()
        data.broadcastID = broadcastID
        data.savedDate = Date()
        data.seekPosition = seekPosition

        // The existing entry for this broadcast is filtered out first, so saving it again replaces
        // that entry and does not take an extra slot. For example, 10 entries that include this
        // broadcast become 9, nothing is dropped, and the list ends with 10 again.
        var savedData = fetchBroadcastSeekData(context, domain).filterNot {
            it.broadcastID == broadcastID
        }.toMutableList()

        // Keep at most 10 entries by dropping the oldest one
        if (savedData.size >= 10) {
            savedData.remove(savedData.first())
        }
        savedData.add(data)

        saveData(context, SettingsManager.DataKey.BroadcastSeekPositions(domain), savedData)
    }

    fun removeBroadcastSeekData(context: Context, domain: String) {
        removeData(context, SettingsManager.DataKey.BroadcastSeekPositions(domain))
    }

    fun fetchViewModelData(context: Context, viewModelKey: String): ContentViewModelSavedData? {
        return loadData(context, SettingsManager.DataKey.ViewModel(viewModelKey))
    }

    fun saveViewModelData(context: Context, viewModelKey: String, viewModel: ContentViewModelSavedData) {
        saveData(context, SettingsManager.DataKey.ViewModel(viewModelKey), viewModel)
    }

    fun fetchUserWarnedAboutGooglePlayServices(context: Context): Boolean {
        return loadData(context, SettingsManager.DataKey.GooglePlayServices) ?: false
    }

    fun saveUserWarnedAboutGoogleServices(context: Context, userWarned: Boolean) {
        saveData(context, SettingsManager.DataKey.GooglePlayServices, userWarned)
    }

    /**
     * Only one record is stored for all sites, so saving for one site overwrites the record of
     * another. Fetching for any site other than the last one saved returns Date(0), the epoch.
     */
    fun fetchWhenLastNetworkIDWasPlayedForSiteID(context: Context, siteId: Int): Date {
        val playedNetworkIdData = loadData<LastPlayedNetworkIDData>(context, SettingsManager.DataKey.LastPlayedNetworkID)
        playedNetworkIdData?.let {
            return if (siteId == it.siteID) it.date else Date(0)
        }
        return Date(0)
    }

    fun saveWhenLastNetworkIDWasPlayedForSiteID(context: Context, siteId: Int, date: Date) {
        val data = LastPlayedNetworkIDData(siteId, date)
        saveData(context, SettingsManager.DataKey.LastPlayedNetworkID, data)
    }

    /**
     * With no stored value this returns Date(0), the epoch, so a comparison of elapsed time treats
     * the last play as very long ago.
     */
    fun fetchLastPreRollPlayTime(context: Context): Date {
        return loadData(context, SettingsManager.DataKey.LastPreRollPlayTime) ?: Date(0)
    }

    fun saveLastPreRollPlayTimer(context: Context, date: Date) {
        saveData(context, SettingsManager.DataKey.LastPreRollPlayTime, date)
    }

    /**
     * The key comes from the info's source, which falls back to IP when the source is null,
     * together with the geocoded flag. A null source with isGeoCoded false is stored under
     * "CachedLocation-IP-false".
     */
    fun saveLastLocationForSource(
        context: Context,
        locationInfo: Location.Info,
        isGeoCoded: Boolean
    ) {
        val key = DataKey.CachedLocation(
            sourceType = locationInfo.source ?: Location.Source.IP,
            isGeoCoded = isGeoCoded
        )
        saveData(context, key, locationInfo)

        Log.debug(
            TAG,
            "Cached location Saved: ${locationInfo.source} - GeoCoded: $isGeoCoded with Key $key"
        )
    }

    /**
     * A cached value is returned only while it is fresh. An expired entry is logged and null is
     * returned, but the entry stays in preferences until it is overwritten or reset.
     */
    fun fetchLastLocationForSource(
        context: Context,
        source: Location.Source,
        isGeoCoded: Boolean
    ): Location.Info? {
        val key = DataKey.CachedLocation(
            sourceType = source,
            isGeoCoded = isGeoCoded
        )

        val location = loadData<Location.Info>(context, key)
        location?.let {
            val expireTimeDate = Date(it.creationDate + locationCacheExpireTime)

            if (isLocationInfoExpired(it.creationDate)) {
                Log.debug(TAG, "Cached location Expired: $source - GeoCoded: $isGeoCoded")
            } else {
                Log.debug(
                    TAG,
                    "Get Cached Location Success. Expires at $expireTimeDate. Created at ${it.creationDate}"
                )
                return it
            }
        }
        return null
    }

    /**
     * fetchedTime is in epoch milliseconds, and the value counts as expired once the current time
     * is strictly after fetchedTime plus 15 minutes. For example, a value fetched at 1,000,000 ms
     * expires after 1,900,000 ms.
     */
    fun isLocationInfoExpired(fetchedTime: Long): Boolean {
        val expireTimeDate = Date(fetchedTime + locationCacheExpireTime)
        return Date().after(expireTimeDate)
    }

    /**
     * Removes both the geocoded and the non-geocoded key for every Source, so every key that
     * saveLastLocationForSource can write is cleared.
     */
    private fun resetCachedLocations(context: Context) {
        for (source in Location.Source.values()) {
            removeData(
                context, DataKey.CachedLocation(
                    sourceType = source,
                    isGeoCoded = true
                )
            )
            removeData(
                context, DataKey.CachedLocation(
                    sourceType = source,
                    isGeoCoded = false
                )
            )
        }
    }

    // Primitive and string values go straight into the preferences, everything else is stored as JSON
    private inline fun <reified T> saveData(context: Context, forKey: DataKey, with: T) {
        // The branch depends on the declared type argument, not on the runtime value. A value
        // passed with static type Any goes to Gson even if it is an Int at runtime.
        when (T::class) {
            Int::class, Long::class, String::class, Boolean::class, Float::class -> {
                saveSimpleData<T>(context, forKey, with)
            }
            else -> {
                saveGSONData<T>(context, forKey, with)
            }
        }
    }

    /**
     * Each put returns the same Editor, so the trailing apply() commits whichever single put the
     * when expression chose.
     */
    private inline fun <reified T> saveSimpleData(context: Context, forKey: DataKey, with: T) {
        val settings = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()

        return when (T::class) {
            Int::class -> editor.putInt(forKey.fullKey(), with as Int)
            Long::class -> editor.putLong(forKey.fullKey(), with as Long)
            String::class -> editor.putString(forKey.fullKey(), with as String)
            Boolean::class -> editor.putBoolean(forKey.fullKey(), with as Boolean)
            Float::class -> editor.putFloat(forKey.fullKey(), with as Float)
            else -> TODO("Could not save simple Data")
        }.apply()
    }

    /**
     * Builds a new Gson on each call with UriSerializer, so Uri fields are written as their string
     * form.
     */
    private fun <T> saveGSONData(context: Context, forKey: DataKey, with: T): Unit {
        val settings = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()
        val gson = GsonBuilder()
            .registerTypeAdapter(Uri::class.java, UriSerializer())
            .create()

        editor.putString(forKey.fullKey(), gson.toJson(with))
        editor.apply()
    }

    /**
     * The type used to load a key must fall in the same group, simple or JSON, as the type used to
     * save it, because the two groups store values differently.
     */
    private inline fun<reified T> loadData(context: Context, forKey: DataKey): T? {
        when (T::class) {
            Int::class, Long::class, String::class, Boolean::class, Float::class -> {
                return loadSimpleData<T>(context, forKey)
            }
            else -> {
                return loadGSONData<T>(context, forKey)
            }
        }
    }

    /**
     * The contains check runs first, so the -1, false and null defaults are never returned for a
     * missing key. The caller gets null and picks its own fallback, as
     * fetchUserWarnedAboutGooglePlayServices does with false.
     */
    private inline fun<reified T> loadSimpleData(context: Context, forKey: DataKey): T? {
        val settings = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        if (!settings.contains(forKey.fullKey())) return null

        return when (T::class) {
            Int::class -> settings.getInt(forKey.fullKey(), -1)
            Long::class -> settings.getLong(forKey.fullKey(), -1)
            String::class -> settings.getString(forKey.fullKey(), null)
            Boolean::class -> settings.getBoolean(forKey.fullKey(), false)
            Float::class -> settings.getFloat(forKey.fullKey(), -1F)
            else -> null
        } as T
    }

    /**
     * A missing key, an empty stored string and any exception during parsing all give null, which
     * is the same result as a value that was never saved. The TypeToken is built inside an inline
     * function with reified T, so it carries the full type, such as ArrayList<Long>, for Gson to
     * build.
     */
    private inline fun<reified T> loadGSONData(context: Context, forKey: DataKey): T? {
        val settings = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        val gsonData = settings.getString(forKey.fullKey(), "")

        if (gsonData == "") {
            return null
        }
        try {
            var gson = GsonBuilder()
                .registerTypeAdapter(Uri::class.java, UriDeserializer())
                .create()

            return gson.fromJson(gsonData, object: TypeToken<T>(){}.type)
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Removes one key; removing a key that is not there has no effect.
     */
    private fun removeData(context: Context, forKey: DataKey) {
        val settings = context.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.remove(forKey.fullKey())

        editor.apply()
    }

    /**
     * Clears the domain's login, favorites and seek data, the cached locations, the last pre-roll
     * and network-play records, and the stored permissions. The GUID, notification topics,
     * view-model data and the services warning flag are kept.
     */
    fun reset(context: Context, domain: String) {
        removeLoggedInAppAuthTokenUser(context, domain)
        removeAllFavoredSites(context, domain)
        removeBroadcastSeekData(context, domain)
        removeAllFavoredSites(context, domain)
        resetCachedLocations(context)
        removeData(context, DataKey.LastPreRollPlayTime)
        removeData(context, DataKey.LastPlayedNetworkID)
        removeData(context, DataKey.PermissionsRequested)
    }

    /**
     * Name of the single private preferences file that every read and write here uses.
     */
    private const val PREF_KEY = "BlueFramePref"

    /**
     * Each subclass maps to exactly one preference name. Domain-scoped keys add the domain as a
     * suffix, so FavoredSites("x") becomes "favoriteSites-x".
     */
    sealed class DataKey {
        data class FavoredSites(val domain: String) : DataKey()
        object Notifications : DataKey()
        data class AppAuthTokenUser(val domain: String) : DataKey()
        data class BroadcastSeekPositions(val domain: String) : DataKey()
        data class AppReviewProcessCount(val domain: String) : DataKey()
        data class AppReviewLastVersionPrompted(val domain: String) : DataKey()
        /**
         * The caller's key is used as the preference name as given, with no prefix added.
         */
        data class ViewModel(val viewModelKey: String) : DataKey()
        object GooglePlayServices: DataKey()
        object GUID: DataKey()
        object PermissionsRequested: DataKey()
        object LastPlayedNetworkID: DataKey()
        object LastPreRollPlayTime: DataKey()
        data class CachedLocation(
            val sourceType: Location.Source,
            val isGeoCoded: Boolean
        ) : DataKey()

        /**
         * The when has no else branch, so it must cover every subclass of the sealed class; adding
         * a subclass without a case here stops the code from compiling.
         */
        fun fullKey(): String {
            return when (this) {
                is FavoredSites -> { "favoriteSites-${this.domain}" }
                is Notifications -> "notifications"
                is AppAuthTokenUser -> "appAuthTokenUser-${this.domain}"
                is BroadcastSeekPositions -> "broadcastSeekPositions-${this.domain}"
                is AppReviewProcessCount -> "appReviewProcessCount-${this.domain}"
                is AppReviewLastVersionPrompted -> "appReviewLastVersionPrompted-${this.domain}"
                is ViewModel -> this.viewModelKey
                is PermissionsRequested -> "PermissionsRequested"
                is GooglePlayServices -> "googlePlayServices"
                is GUID -> "DEVICE_GUID"
                is LastPlayedNetworkID -> "LastPlayedNetworkID"
                is LastPreRollPlayTime -> "LastPreRollPlayTime"
                is CachedLocation -> "CachedLocation-${this.sourceType}-${this.isGeoCoded}"
            }
        }
    }

    /**
     * Gson builds and fills this class by reflection, and the default values apply to fields
     * missing from stored JSON. saveBroadcastSeekPosition sets all three fields.
     */
    public class BroadcastSeekData {
        var broadcastID: Long = 0
        var seekPosition: Long = 0
        var savedDate: Date? = null
    }

    /**
     * Holds the single site ID and date stored under LastPlayedNetworkID.
     */
    data class LastPlayedNetworkIDData(val siteID: Int, val date: Date)

    /**
     * 15 * 60 * 1000 = 900,000 ms, which is fifteen minutes. It is computed in Int, which holds it
     * easily, and then stored as a Long.
     */
    private val locationCacheExpireTime: Long = 15 * 60 * 1000

    /**
     * Writes a Uri as a JSON string made from its toString() value.
     */
    class UriSerializer: JsonSerializer<Uri?> {
        override fun serialize(src: Uri?, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement? {
            return JsonPrimitive(src.toString())
        }
    }

    /**
     * Rebuilds the Uri with Uri.parse. asString throws when the element is not a primitive, and
     * loadGSONData catches that and returns null.
     */
    class UriDeserializer: JsonDeserializer<Uri> {
        override fun deserialize(src: JsonElement, srcType: Type?, context: JsonDeserializationContext?): Uri {
            return Uri.parse(src.asString)
        }
    }
}

/**
 * Subclassing TypeToken keeps the generic argument in the class signature, so getType() reports
 * ArrayList<BroadcastSeekData> together with its element type.
 */
class SettingsManagerFetchBroadcastSeekDataLoadData1 : TypeToken<ArrayList<SettingsManager.BroadcastSeekData>>(){

}

class SettingsManagerFetchFavoredSitesLoadData1 : TypeToken<ArrayList<Long>>(){

}

class SettingsManagerFetchLastLocationForSourceLoadData1 : TypeToken<Location.Info>() {

}

class SettingsManagerFetchLastPreRollPlayTimeLoadData1 : TypeToken<Date>() {

}

class SettingsManagerFetchLoggedInAppAuthTokenUserLoadData1 : TypeToken<AppAuthTokenUser>(){

}

class SettingsManagerFetchNotificationTopicsLoadData1 : TypeToken<ArrayList<String>>() {

}

class SettingsManagerFetchRequestedPermissionsLoadData1 : TypeToken<ArrayList<String>>() {

}

class SettingsManagerFetchUserWarnedAboutGooglePlayServicesLoadData1 : TypeToken<Boolean>(){

}

class SettingsManagerFetchViewModelDataLoadData1 : TypeToken<ContentViewModelSavedData>(){

}

class SettingsManagerFetchWhenLastNetworkIDWasPlayedForSiteIDLoadData1 : TypeToken<SettingsManager.LastPlayedNetworkIDData>(){

}

class SettingsManagerGetGuidLoadData1 : TypeToken<String>(){

}

/**
 * With Any as the type argument, the captured type is plain Object and carries no field structure.
 */
class SettingsManagerLoadDataLoadGsonData1 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData2 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData3 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData4 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData5 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData6 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData7 : TypeToken<Any>() {

}

class SettingsManagerLoadDataLoadGsonData8 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData9 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData10 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData11 : TypeToken<Any>(){

}

class SettingsManagerLoadDataLoadGsonData12 : TypeToken<Any>(){

}

class SettingsManagerLoadGsonDataValue : TypeToken<Any>(){

}

// Predicate matching the favored site ID that is to be removed
internal class SettingsManagerRemoveFavoredSite1(private val siteID: Long)  : (Long) -> Boolean{
    /**
     * Returns true only when the element equals the stored siteID, which is the same test
     * removeFavoredSite passes to removeAll.
     */
    override fun invoke(p1: Long): Boolean {
        return p1 == siteID
    }
}
