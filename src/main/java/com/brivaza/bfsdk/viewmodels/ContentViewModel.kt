/*
 * Holds the data behind one content screen (sites, sections, a row layout, theme colors, labels
 * and links) and builds it from an app config plus remote lookups. Each configure entry point
 * first clears sites, sections and layout, then starts a coroutine in viewModelScope. That
 * coroutine fetches pages of sites and sections through the callback API, builds or copies a
 * layout, and publishes a status through LiveData. When the coroutine ends, whatever the outcome,
 * the model is written to a process-wide map and to disk under its key. The companion's lookups
 * later find it there, reading memory first and then disk.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcel
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.PlaylistRequest
import com.brivaza.bfsdk.clientapi.request.SectionRequest
import com.brivaza.bfsdk.clientapi.request.SiteRequest
import com.brivaza.bfsdk.clientapi.response.PlaylistResponse
import com.brivaza.bfsdk.clientapi.response.SectionResponse
import com.brivaza.bfsdk.clientapi.response.SiteResponse
import com.brivaza.bfsdk.models.api.BFSection
import com.brivaza.bfsdk.models.api.BFSite
import com.brivaza.bfsdk.models.appconfig.BFAppConfig
import com.brivaza.bfsdk.models.appconfig.BFBroadcastSearch
import com.brivaza.bfsdk.models.appconfig.BFLabels
import com.brivaza.bfsdk.models.appconfig.BFLayout
import com.brivaza.bfsdk.models.appconfig.BFLink
import com.brivaza.bfsdk.models.appconfig.BFRow
import com.brivaza.bfsdk.models.appconfig.BFSearch
import com.brivaza.bfsdk.models.appconfig.BFSiteSearch
import com.brivaza.bfsdk.models.appconfig.BFVCloud
import com.brivaza.bfsdk.models.general.BFModel
import com.brivaza.bfsdk.models.general.BFSortableEnums

import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/*** ContentViewModel
 *   - Retrieves and holds data for rendering one main feature of the SDK
 *     including sites, sections, layout, theme color, labels, and authCodeUrl.
 *   - Also includes static functions to help find one based on a key.
 */
class ContentViewModel : ViewModel {

    /**
     * Used only when the model is saved to disk after each configure run finishes.
     */
    private val context: Context
    /**
     * Source of the site, section and playlist calls. Each call is wrapped as a suspend function
     * at the bottom of the class.
     */
    private val clientAPI: BFClientAPI
    val appConfig: BFAppConfig
    val key: String
    /**
     * Observers read the outcome of the last configure call here. The value is only set from
     * inside viewModelScope coroutines, which run on the main thread, so assigning value directly
     * is allowed.
     */
    val status = MutableLiveData<ContentViewModelStatus>()
    /**
     * Supplies the siteIds and sectionIds that scope every fetch and every broadcast row built
     * below.
     */
    val vCloud: BFVCloud
    /**
     * Mutable and reassigned by reset() and the configure paths. resolveSites appends to this
     * list, so it relies on reset() having emptied it first.
     */
    var sites: ArrayList<BFSite>
    var sections: ArrayList<BFSection>
    var layout: BFLayout
    /**
     * Parsed once from the config's color strings. These never change for the life of the model.
     */
    val primaryThemeColor: Int
    val secondaryThemeColor: Int
    val whiteLabeled: Boolean
    val links: ArrayList<BFLink>
    val labels: BFLabels
    val authCodeUrl: Uri

    fun getDomain() = this.vCloud.domain

    /**
     * Copies the display settings straight from the config. Sites, sections and layout start empty
     * until a configure call fills them.
     */
    constructor(clientAPI: BFClientAPI, context: Context, appConfig: BFAppConfig, key: String) : super() {
        this.context = context
        this.clientAPI = clientAPI
        this.appConfig = appConfig
        this.key = key
        this.vCloud = appConfig.getvCloud()
        this.sites = arrayListOf()
        this.sections = arrayListOf()
        this.layout = BFLayout()

        // Color.parseColor throws IllegalArgumentException for an unparseable string, so the
        // config's color values must be valid or construction fails.
        this.primaryThemeColor = Color.parseColor(appConfig.primaryThemeColor)
        this.secondaryThemeColor = Color.parseColor(appConfig.secondaryThemeColor)
        this.whiteLabeled = appConfig.isWhiteLabeled
        // A missing link list becomes an empty list, so callers never see null here.
        this.links = appConfig.links ?: arrayListOf()
        this.labels = appConfig.labels
        this.authCodeUrl = appConfig.authCodeUrl
    }

    /**
     * Rebuilds a model from saved data. The primary constructor runs first and derives colors,
     * labels and links from the saved config. Then the saved layout, sites and sections replace
     * the empty defaults. Status is not restored, so the new LiveData starts with no value.
     */
    constructor(clientAPI: BFClientAPI, context: Context, savedData: ContentViewModelSavedData) :
            this(clientAPI, context, savedData.appConfig, savedData.key) {

        this.layout = savedData.layout
        this.sites = savedData.sites
        this.sections = savedData.sections
    }

    /**
     * Loads every configured site and section and uses the config's default layout.
     */
    fun configure() {
        this.reset()

        // Sites are fetched before sections, and sections are fetched even when sites failed. If
        // both fail, the sites failure is the one reported, because that when branch is checked
        // first.
        viewModelScope.async {

            val siteResults = runCatching {
                this@ContentViewModel.resolveSites(this@ContentViewModel.vCloud.siteIds)
            }
            val sectionResult = runCatching {
                this@ContentViewModel.resolveSections(this@ContentViewModel.vCloud.sectionIds)
            }

            when {
                siteResults.isFailure -> {
                    this@ContentViewModel.status.value=ContentViewModelStatus.FailedToGetSites
                }
                sectionResult.isFailure -> {
                    this@ContentViewModel.status.value=ContentViewModelStatus.FailedToGetSections
                }
                else -> {
                    // The layout is set before Finished is posted, so observers reacting to
                    // Finished already see the final layout.
                    this@ContentViewModel.setDefaultLayout()
                    this@ContentViewModel.status.value=ContentViewModelStatus.Finished
                }
            }
        }.invokeOnCompletion {
            // Runs on success, failure or cancellation alike, so a failed or partly loaded model
            // is still stored under its key.
            ContentViewModel.saveViewModel(this.context, this.key, this)
        }
    }

    /**
     * Builds a screen for one site only. The site is taken as given and is not fetched, and only
     * sections are resolved.
     */
    fun configureForSite(site: BFSite) {
        this.reset()

        viewModelScope.async {
            // Replaces the list that reset() emptied with just this site. resolveSites is not
            // called, so site extensions from the config are not applied here.
            this@ContentViewModel.sites = arrayListOf(site)

            val sectionResult = runCatching {
                this@ContentViewModel.resolveSections(this@ContentViewModel.vCloud.sectionIds)
            }

            if(sectionResult.isFailure) {

                this@ContentViewModel.status.value=ContentViewModelStatus.FailedToGetSections

            } else {
                // Set background url on display layout if provided
                var backgroundUrlToUse: Uri? = this@ContentViewModel.appConfig.layout.backgroundUrl

                // The site's own background wins over the app-wide one. When the site has none,
                // the app layout's background is kept.
                if (site.backgroundUrl != null) {
                    backgroundUrlToUse = site.backgroundUrl
                }

                when {
                    // Sites whose isPlaylistRows is false reuse the config's siteLayout. Otherwise
                    // a row is built for each playlist of the site.
                    !site.isPlaylistRows -> {
                        // No playlist rows to show so this is good to go
                        // Use a copy of the default site layout as this.layout, so the changes
                        // below stay out of the app config that other models share
                        val parcel = Parcel.obtain()
                        this@ContentViewModel.appConfig.siteLayout.writeToParcel(parcel, 0)
                        // Rewinds the parcel to its start so createFromParcel reads back what
                        // writeToParcel just wrote.
                        parcel.setDataPosition(0)
                        this@ContentViewModel.layout = BFModel.CREATOR.createFromParcel(parcel) as BFLayout
                        // Returns the parcel to Android's pool. It must not be used after this
                        // call.
                        parcel.recycle()

                        // The edits below touch only the parceled copy, not appConfig.siteLayout.
                        this@ContentViewModel.layout.setMobileTitle(site.title)
                        this@ContentViewModel.layout.backgroundUrl = backgroundUrlToUse

                        //Scoped search by the site
                        for (row in this@ContentViewModel.layout.rows) {

                            if (row.type == BFRow.Type.Broadcast) {
                                // Overwrites any site IDs from the config for broadcast rows, so
                                // these rows show only this site. Because the list is now
                                // non-empty, configureLayout keeps it and only fills section IDs
                                // when those are missing.
                                row.broadcastSearchParams.siteIds = arrayListOf(site.id)
                            }
                        }

                        // Filters embedded-app rows and fills missing broadcast scopes before
                        // Finished is posted.
                        this@ContentViewModel.configureLayout()
                        this@ContentViewModel.status.value = ContentViewModelStatus.Finished
                    } else -> {

                        // Built in the order the playlist response lists them, one broadcast row
                        // for each playlist.
                        val rows = arrayListOf<BFRow>()
                        val playlistRequest = PlaylistRequest()
                        playlistRequest.setSiteIds(arrayListOf(site.id))

                        // A failed playlist call is caught here instead of reaching the outer
                        // coroutine.
                        val playlistsResult = runCatching {
                            this@ContentViewModel.getPlaylistsAsync(playlistRequest)
                        }
                        if (playlistsResult.isSuccess) {
                            for (playList in playlistsResult.getOrThrow().playlists) {

                                val row = BFRow()
                                row.type = BFRow.Type.Broadcast
                                row.title = playList.title

                                val broadcastSearchParams = BFBroadcastSearch()
                                // Each playlist row is scoped to all vCloud site IDs rather than
                                // to this one site, and is narrowed by playlistId.
                                broadcastSearchParams.siteIds = this@ContentViewModel.vCloud.siteIds
                                broadcastSearchParams.setSectionIds(this@ContentViewModel.vCloud.sectionIds)
                                broadcastSearchParams.playlistId = playList.id
                                // Orders the row's broadcasts by their playlist position, not by
                                // the default sort.
                                broadcastSearchParams.sortBy = BFSortableEnums.SortBy.playlist
                                row.broadcastSearchParams = broadcastSearchParams

                                rows.add(row)
                            }

                            // A fresh Image-type layout replaces the empty one from reset(). It
                            // holds only the playlist rows.
                            this@ContentViewModel.layout = BFLayout()
                            this@ContentViewModel.layout.setType(BFLayout.Type.Image)
                            this@ContentViewModel.layout.setMobileTitle(site.title)
                            this@ContentViewModel.layout.backgroundUrl = backgroundUrlToUse
                            this@ContentViewModel.layout.setRows(rows)


                        } else if (playlistsResult.isFailure) {
                            // On failure, layout stays the empty BFLayout from reset(), and the
                            // failure status stands.
                            this@ContentViewModel.status.value = ContentViewModelStatus.FailedToGetSites
                            return@async
                        }

                        // configureLayout runs over the new rows. Broadcast rows already carry
                        // site and section IDs, so it leaves those as they are.
                        this@ContentViewModel.configureLayout()
                        this@ContentViewModel.status.value = ContentViewModelStatus.Finished
                    }
                }
            }
        }.invokeOnCompletion {
            // Saves under the key no matter how the coroutine ended, including the early return
            // after a playlist failure.
            ContentViewModel.saveViewModel(this.context, this.key, this)
        }
    }

    /**
     * Builds a Search layout with exactly one row: a site-results row when isSiteResults is true,
     * otherwise a broadcast-results row.
     */
    fun configureForSearch(isSiteResults: Boolean) {
        this.reset()

        viewModelScope.async {
            val siteResult = runCatching {
                this@ContentViewModel.resolveSites(this@ContentViewModel.vCloud.siteIds)
            }

            val sectionResult = runCatching {
                this@ContentViewModel.resolveSections(this@ContentViewModel.vCloud.sectionIds)
            }

            when {
                siteResult.isFailure -> {
                    this@ContentViewModel.status.value = ContentViewModelStatus.FailedToGetSites
                }
                sectionResult.isFailure -> {
                    this@ContentViewModel.status.value = ContentViewModelStatus.FailedToGetSections
                }
                else -> {

                    val rows = arrayListOf<BFRow>()

                    when {
                        isSiteResults -> {
                            val siteRow = BFRow()
                            siteRow.type = BFRow.Type.Site
                            // The title is the configured label plus " Results". For example, a
                            // siteLabel of "Site" gives "Site Results".
                            siteRow.title = "${this@ContentViewModel.labels.siteLabel} Results"

                            val siteSearchParams = BFSiteSearch()
                            siteSearchParams.setDefaultSiteIds(this@ContentViewModel.vCloud.siteIds)
                            // Favorite sites are not appended, so the row searches only the vCloud
                            // site IDs.
                            siteSearchParams.setAppendFavoriteSites(false)
                            siteRow.setSiteSearchParams(siteSearchParams)

                            rows.add(siteRow)
                        } else -> {
                            val broadcastRow = BFRow()
                            broadcastRow.type = BFRow.Type.Broadcast
                            broadcastRow.title = "${this@ContentViewModel.labels.broadcastLabel} Results"

                            val broadcastParams = BFBroadcastSearch()
                            broadcastParams.siteIds = this@ContentViewModel.vCloud.siteIds
                            broadcastParams.setSectionIds(this@ContentViewModel.vCloud.sectionIds)
                            broadcastRow.broadcastSearchParams = broadcastParams

                            rows.add(broadcastRow)
                        }
                    }

                    // configureLayout is not called on this path, so the row scopes set here are
                    // final.
                    this@ContentViewModel.layout = BFLayout()
                    this@ContentViewModel.layout.type = BFLayout.Type.Search
                    this@ContentViewModel.layout.backgroundUrl = this@ContentViewModel.appConfig.layout.backgroundUrl
                    this@ContentViewModel.layout.setRows(rows)
                    this@ContentViewModel.status.value = ContentViewModelStatus.Finished
                }
            }
        }.invokeOnCompletion {
            ContentViewModel.saveViewModel(this.context, this.key, this)
        }
    }

    /**
     * Builds a Search layout with one or two rows. A site row comes first only when
     * search.isShowSites is true, and a broadcast row is always added after it.
     */
    fun configureForSearch(search: BFSearch) {
        this.reset()

        viewModelScope.async {

            val siteResult = runCatching {
                this@ContentViewModel.resolveSites(this@ContentViewModel.vCloud.siteIds)
            }
            val sectionResult = runCatching {
                this@ContentViewModel.resolveSections(this@ContentViewModel.vCloud.sectionIds)
            }

            when {
                siteResult.isFailure -> {
                    this@ContentViewModel.status.value = ContentViewModelStatus.FailedToGetSites
                }
                sectionResult.isFailure -> {
                    this@ContentViewModel.status.value = ContentViewModelStatus.FailedToGetSections
                }
                else -> {
                    val rows = arrayListOf<BFRow>()
                    if (search.isShowSites) {
                        val siteRow = BFRow()
                        siteRow.type = BFRow.Type.Site
                        siteRow.setTitle("${this@ContentViewModel.labels.siteLabel} Results")

                        val siteSearchParams = BFSiteSearch()
                        siteSearchParams.setDefaultSiteIds(this@ContentViewModel.vCloud.siteIds)
                        siteSearchParams.setAppendFavoriteSites(false)

                        siteRow.setSiteSearchParams(siteSearchParams)

                        rows.add(siteRow)
                    }
                    // Added whether or not the site row was, so the layout always holds at least
                    // this row.
                    val broadcastRow = BFRow()
                    broadcastRow.type = BFRow.Type.Broadcast
                    broadcastRow.setTitle("${this@ContentViewModel.labels.broadcastLabel} Results")

                    val broadcastSearchParams = BFBroadcastSearch()
                    broadcastSearchParams.siteIds = this@ContentViewModel.vCloud.siteIds
                    broadcastSearchParams.setSectionIds(this@ContentViewModel.vCloud.sectionIds)

                    broadcastRow.broadcastSearchParams = broadcastSearchParams

                    rows.add(broadcastRow)

                    // As in the other search overload, the background comes from the app layout
                    // and configureLayout is skipped.
                    this@ContentViewModel.layout = BFLayout()
                    this@ContentViewModel.layout.setType(BFLayout.Type.Search)
                    this@ContentViewModel.layout.backgroundUrl = this@ContentViewModel.appConfig.layout.backgroundUrl
                    this@ContentViewModel.layout.setRows(rows)
                    this@ContentViewModel.status.value = ContentViewModelStatus.Finished
                }
            }
        }.invokeOnCompletion {
            ContentViewModel.saveViewModel(this.context, this.key, this)
        }
    }

    /**
     * Fetches every page of the given sites into this.sites, then applies the config's site
     * extensions to the fetched entries. It throws the first page failure to the caller.
     */
    private suspend fun resolveSites(siteIds: ArrayList<Long>) {

        val siteRequestParams = SiteRequest()
        siteRequestParams.setSiteIds(siteIds)
        siteRequestParams.setPage(1)

        // Starting at Int.MAX_VALUE makes the loop run at least once. After the first reply, the
        // real page count replaces it. For example, numPages = 3 fetches pages 1, 2 and 3, then
        // page 4 > 3 ends the loop. numPages = 0 still fetches page 1 once.
        var pages = Int.MAX_VALUE
        while(siteRequestParams.getPage() <= pages) {

            /**
             * Await management of call to getSites
             * If there's an error rethrow it to the caller
             */
            val result = runCatching {
                getSitesAsync(siteRequestParams)
            }

            when {
                result.isSuccess -> {
                    // The page number advances before pages is updated. The loop test therefore
                    // compares the next page against the count the server last reported.
                    siteRequestParams.setPage(siteRequestParams.getPage() + 1)
                    pages = result.getOrThrow().numPages
                    // Appends instead of replacing, so sites from every page end up in one list in
                    // page order.
                    this.sites.addAll(result.getOrThrow().sites)
                }
                // A failed page is rethrown, so the caller's runCatching sees the failure and sets
                // the status. Sites keeps the pages already fetched and extensions are skipped.
                result.isFailure -> {
                    result.getOrThrow()
                }
            }
        }

        // Extensions run only after all pages have loaded, so they can match sites from any page.
        val siteExtensions = this.appConfig.siteExtensions

        if(siteExtensions != null) {
            for(siteExtension in siteExtensions) {

                // Only the first site with a matching ID is changed. An extension whose siteId
                // matches no fetched site is ignored.
                val site = this.sites.firstOrNull {
                    it.id == siteExtension.siteId
                }

                if(site != null) {

                    // Title and the three thumbnails are overwritten only when the extension
                    // provides them, so server values survive a null.
                    if(siteExtension.title != null) {
                        site.title = siteExtension.title
                    }

                    // Description, background URL, icon URL and isPlaylistRows are always
                    // overwritten, even with null or false from the extension.
                    site.description = siteExtension.description

                    site.backgroundUrl = siteExtension.backgroundUrl

                    if(siteExtension.thumbnailLargeUrl != null) {
                        site.setLargeImage(siteExtension.thumbnailLargeUrl)
                    }

                    if(siteExtension.thumbnailMediumUrl != null) {
                        site.setMediumImage(siteExtension.thumbnailMediumUrl)
                    }

                    if(siteExtension.thumbnailSmallUrl != null) {
                        site.setSmallImage(siteExtension.thumbnailSmallUrl)
                    }

                    site.iconUrl = siteExtension.iconUrl

                    // This flag later decides which branch configureForSite takes for the site.
                    site.isPlaylistRows = siteExtension.isPlaylistRows
                }
            }
        }
    }

    /**
     * Same paging and failure handling as resolveSites, but for sections. Section extensions can
     * set only the icon URL.
     */
    private suspend fun resolveSections(sectionIds: ArrayList<Long>) {

        val sectionRequestParams = SectionRequest()
        sectionRequestParams.setSectionIds(sectionIds)
        sectionRequestParams.setPage(1)

        // Int.MAX_VALUE guarantees the first request. Later iterations are bounded by the numPages
        // from the most recent reply.
        var pages = Int.MAX_VALUE
        while(sectionRequestParams.getPage() <= pages) {

            /**
             * Await management of call to getSections
             * If there's an error rethrow it to the caller
             */
            val result = runCatching {
                getSectionsAsync(sectionRequestParams)
            }

            when {
                result.isSuccess -> {
                    sectionRequestParams.setPage(sectionRequestParams.getPage() + 1)
                    pages = result.getOrThrow().numPages
                    // Relies on reset() having emptied sections, or pages from a previous run
                    // would be duplicated.
                    this.sections.addAll(result.getOrThrow().sections)
                }
                // Same as for sites: the failure is rethrown for the caller to report, and
                // sections fetched so far are kept.
                result.isFailure -> {
                    result.getOrThrow()
                }
            }
        }
        
        val sectionExtensions = this.appConfig.sectionExtensions

        if(sectionExtensions != null) {
            for(sectionExtension in sectionExtensions) {

                // The first section with a matching ID takes the extension. Extensions with no
                // match do nothing.
                val section = this.sections.firstOrNull {
                    it.id == sectionExtension.sectionId
                }

                if(section != null) {
                    // Always overwritten, even when the extension's iconUrl is null.
                    section.iconUrl = sectionExtension.iconUrl
                }
            }
        }
    }

    /**
     * Adjusts this.layout's rows in place. Broadcast rows lacking site or section IDs get the
     * vCloud ones. Embedded-app rows lose inactive apps, and the row itself is dropped if none
     * remain. Other row types are left untouched.
     */
    private fun configureLayout() {
        // See if there is anything to be done for any rows
        val rowIterator = this.layout.rows.iterator()

        // Iterating through an explicit iterator is what lets rowIterator.remove() drop rows
        // safely during the loop.
        for(row in rowIterator) {
            when (row.type) {
                BFRow.Type.Broadcast -> {
                    // Make sure params has site and section context

                    val broadcastParams = row.broadcastSearchParams

                    // Make sure the broadcastParams has siteID and section ID
                    // so the client will render only what is applicable to the client
                    if(broadcastParams.getSiteIds() == null || broadcastParams.getSiteIds().count() == 0) {
                        // Fills in scope only when the row has none, null or empty, so IDs set
                        // earlier (such as the single site in configureForSite) are kept.
                        broadcastParams.siteIds = this.vCloud.siteIds
                    }
                    if(broadcastParams.getSectionIds() == null || broadcastParams.getSectionIds().count() == 0) {

                        broadcastParams.setSectionIds(this.vCloud.sectionIds)
                    }
                }
                BFRow.Type.EmbeddedApp -> {

                    // Row to display BFEmbeddedApp
                    val embeddedAppParams = row.embeddedAppParams

                    // Filter out any embeddedApps that are not active
                    val embeddedAppIterator = embeddedAppParams.embeddedApps.iterator()

                    // The explicit iterator lets inactive apps be removed mid-loop without a
                    // ConcurrentModificationException.
                    for(embeddedApp in embeddedAppIterator) {

                        if(!embeddedApp.isActive) {
                            embeddedAppIterator.remove()
                        }
                    }
                    // If the embeddedAppParams.embeddedApps array is empty, the row will be removed
                    if(row.embeddedAppParams.embeddedApps.isEmpty()) {
                        // Removes the current row through the outer iterator. For example, a row
                        // whose two apps are both inactive is dropped entirely.
                        rowIterator.remove()
                    }
                }
                else -> {}
            }
        }

    }

    /**
     * Called first by every configure method, so results from an earlier run never mix with the
     * new ones.
     */
    private fun reset() {
        this.sites = arrayListOf()
        this.sections = arrayListOf()
        this.layout = BFLayout()
    }

    /**
     * Also public, so callers can switch an already-loaded model back to the config's default
     * layout.
     */
    fun setDefaultLayout() {

        // This assigns the config's own layout object, not a copy. The row edits made by
        // configureLayout therefore also show in appConfig.layout.
        this.layout = this.appConfig.layout

        this.configureLayout()
    }

    /**
     * Maps each status to the alert code reported to the host. Any status other than the three
     * named ones falls back to the generic data-load code.
     */
    fun getErrorCodeFromStatus(status: ContentViewModelStatus) : BFAlertCode {
        return when(status) {
            ContentViewModelStatus.Finished -> BFAlertCode.viewModelFinished
            ContentViewModelStatus.FailedToGetSites -> BFAlertCode.viewModelFailedToLoadSites
            ContentViewModelStatus.FailedToGetSections -> BFAlertCode.viewModelFailedToLoadSections
            else -> BFAlertCode.viewModelFailedToLoadData
        }
    }

    /**
     * Bundles exactly what the saved-data constructor needs to rebuild the model. The theme,
     * labels and links are derived again from appConfig on rebuild.
     */
    fun getSaveData() = ContentViewModelSavedData(this.appConfig, this.sites, this.sections, this.layout, this.key)

    companion object {

        // The Bundle or Intent extra name under which a model's key is passed between screens.
        const val VIEWMODEL_KEY = "ViewModelKey"

        // Process-wide cache shared by every instance. Entries stay until the process ends, since
        // nothing here removes them other than the check in getViewModelFromKey.
        private val viewModelsByKey = hashMapOf<String, ContentViewModel>()

        // Checks memory only. A model that exists only on disk still returns false.
        fun hasViewModel(key: String?) : Boolean {

            return key != null && viewModelsByKey.containsKey(key)
        }

        // Memory is written before disk, so an in-process lookup finds the model even while the
        // disk write is under way.
        fun saveViewModel(context: Context, key: String, contentViewModel: ContentViewModel) {

            // Save to memory
            ContentViewModel.saveViewModelToMemory(key, contentViewModel)

            // Save to disk
            ContentViewModel.saveViewModelToDisk(context, key, contentViewModel)
        }

        // Returns a separate instance built from the cached model's save data. It has its own
        // status LiveData and viewModelScope. Returns null when the key is not in memory, because
        // disk is not consulted here.
        fun getViewModelCopyFromKey(clientAPI: BFClientAPI, context: Context, key: String) : ContentViewModel? {

            return viewModelsByKey[key]?.let {
                ContentViewModel(clientAPI, context, it.getSaveData())
            }
        }

        // Looks in memory first, then falls back to the saved disk data. A model loaded from disk
        // is put back in the memory map, so the next lookup skips the disk.
        fun getViewModelFromKey(clientAPI: BFClientAPI, context: Context, key: String) : ContentViewModel? {

            var contentViewModel = viewModelsByKey[key]

            if(viewModelsByKey.containsKey(key) && contentViewModel == null) {
                // Invalidate the model in memory
                viewModelsByKey.remove(key)
            }

            if(contentViewModel == null) {

                // Fall back to the copy saved on disk
                contentViewModel = SettingsManager.fetchViewModelData(context, key)?.let {
                    // Rebuilt through the saved-data constructor, so its status starts empty until
                    // a configure call runs.
                    ContentViewModel(clientAPI, context, it)
                }

                if(contentViewModel != null) {

                    // Caches the disk copy so later lookups return this same instance.
                    viewModelsByKey[key] = contentViewModel

                    return contentViewModel
                } else {
                    TODO("No memory viewModel nor disk viewModel")
                }
            } else {

                return contentViewModel
            }
        }

        // The bundle must carry VIEWMODEL_KEY. A missing key fails with a NullPointerException at
        // the !! below.
        fun getViewModelFromBundle(clientAPI: BFClientAPI, context: Context, bundle: Bundle) : ContentViewModel {

            val key: String = bundle.getString(ContentViewModel.VIEWMODEL_KEY)!!
            return ContentViewModel.getViewModelFromKey(clientAPI, context, key)!!
        }

        // Same lookup as the Bundle version, reading the key from the Intent's string extra. A
        // missing extra fails at the !!.
        fun getViewModelFromIntent(clientAPI: BFClientAPI, context: Context, intents: Intent) : ContentViewModel {

            val key: String = intents.getStringExtra(ContentViewModel.VIEWMODEL_KEY)!!
            return ContentViewModel.getViewModelFromKey(clientAPI, context, key)!!
        }


        // Replaces any model already stored under the same key.
        private fun saveViewModelToMemory(key: String, contentViewModel: ContentViewModel) {

            Log.d("dev", "saveViewModelToMemory: $key")

            viewModelsByKey[key] = contentViewModel
        }

        // Persists only the save data (config, sites, sections, layout, key), not status or the
        // derived display fields.
        private fun saveViewModelToDisk(context: Context, key: String, contentViewModel: ContentViewModel) {
            Log.d("dev", "saveViewModelToDisk: $key")
            SettingsManager.saveViewModelData(context, key, contentViewModel.getSaveData())
        }

    }

    /**
     * Turns the callback-based getSections into a suspend call. The coroutine resumes with the
     * response, or throws the callback's Throwable at the caller's runCatching.
     */
    private suspend fun getSectionsAsync(sectionRequest: SectionRequest) = suspendCoroutine<SectionResponse> { cont ->
        clientAPI.getSections(sectionRequest, object: Callback<SectionResponse> {

            override fun onResponse(response: SectionResponse) {
                cont.resume(response)
            }

            // Resuming with the exception makes the awaiting call throw. The resolve loop then
            // rethrows it to configure.
            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }
        })
    }

    /**
     * Same bridge for getSites. The callback must fire exactly once, since resuming a continuation
     * twice throws IllegalStateException.
     */
    private suspend fun getSitesAsync(siteRequest: SiteRequest) = suspendCoroutine<SiteResponse> { cont ->
        clientAPI.getSites(siteRequest, object: Callback<SiteResponse> {

            override fun onResponse(response: SiteResponse) {
                cont.resume(response)
            }

            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }
        })
    }

    /**
     * Same bridge for getPlaylists. Only configureForSite uses it, and it catches the failure
     * itself.
     */
    private suspend fun getPlaylistsAsync(playlistRequest: PlaylistRequest) = suspendCoroutine<PlaylistResponse> { cont ->
        clientAPI.getPlaylists(playlistRequest, object: Callback<PlaylistResponse> {
            override fun onResponse(serviceResponse: PlaylistResponse) {
                cont.resume(serviceResponse)
            }

            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }
        })
    }
}
