/*
 * Runs a broadcast through a chain of access checks before it can be played: login, geo-blocking,
 * an optional purchase step, token authentication and concurrency. checkBroadcastAccessStatus
 * clears earlier state, stores the broadcast, builds an authenticator and starts the first check.
 * Each check either posts a BroadcastAccessError through accessErrorEvent or calls
 * checkAccessAfter, which looks up the next step in accessCheckOrder. Geo and authentication run
 * in viewModelScope coroutines and concurrency reports back through a callback, so the chain moves
 * on asynchronously. When the last step passes, presentBroadcast posts the broadcast together with
 * the limits and location gathered along the way; both endings call reset.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.BFAlertCode
import com.brivaza.bfsdk.BroadcastGeoBlockChecker
import com.brivaza.bfsdk.GeoBlockCheckStatus
import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.adapters.Location
import com.brivaza.bfsdk.adapters.Log
import com.brivaza.bfsdk.authentication.AuthenticationFailure
import com.brivaza.bfsdk.authentication.AuthenticationSuccess
import com.brivaza.bfsdk.authentication.BroadcastPresentation
import com.brivaza.bfsdk.authentication.BroadcastTokenAuthentication
import com.brivaza.bfsdk.authentication.IAuthentication
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.livedata.SingleLiveEvent
import com.brivaza.bfsdk.models.api.AppAuthLimits
import com.brivaza.bfsdk.models.api.BFBroadcast
import com.brivaza.bfsdk.player.ConcurrencyChecker

import java.util.Date

import kotlinx.coroutines.launch

class BroadcastAccessViewModel(
    private val clientAPI: BFClientAPI,
    private val context: Context,
    private val domain: String
) : ViewModel() {
    /**
     * Tag passed to every Log.debug call from this class.
     */
    private val PLAYER_TAG = "ACCESS"

    /**
     * Receives a BroadcastPresentation only after every step in accessCheckOrder has passed.
     */
    val presentBroadcastEvent = SingleLiveEvent<BroadcastPresentation>()
    /**
     * Receives the error that ended a run; a run posts at most one of the two events before reset.
     */
    val accessErrorEvent = SingleLiveEvent<BroadcastAccessError?>()

    /**
     * Built from the same context and domain as the authenticator, so geo lookups and tokens
     * concern the same domain.
     */
    val broadcastGeoCheck = BroadcastGeoBlockChecker(context, domain)

    /**
     * When true, accessCheckOrder includes Purchase between Geo and Authentication.
     */
    private var iapEnabled: Boolean = false
    /**
     * Set by isLoggedIn, which loginCheck calls before geoCheck runs; reset does not clear it, so
     * it keeps its last value between runs.
     */
    private var isAppReviewer: Boolean = false

    /**
     * Values shared between the steps of one run; reset sets them all back to null or false.
     */
    private var currentBroadcast: BFBroadcast? = null
    private var currentIsAudioOnly: Boolean = false
    private var currentLocation: Location.Info? = null
    private var currentLimits: AppAuthLimits? = null

    /**
     * Rebuilt on each read, so a change to iapEnabled affects the very next lookup in
     * getNextCheckAfter.
     */
    private val accessCheckOrder: Array<AccessChecks>
        get() {
            if (iapEnabled) {
                return arrayOf(
                    AccessChecks.Login,
                    AccessChecks.Geo,
                    AccessChecks.Purchase,
                    AccessChecks.Authentication,
                    AccessChecks.Concurrency
                )
            }

            return arrayOf(
                AccessChecks.Login,
                AccessChecks.Geo,
                AccessChecks.Authentication,
                AccessChecks.Concurrency
            )
        }

    /**
     * Replaced at the start of each run; reset leaves it in place.
     */
    private var authenticator: IAuthentication? = null
    private var geoCheckStatus: GeoBlockCheckStatus? = null

    fun checkBroadcastAccessStatus(broadcast: BFBroadcast, isAudioOnly: Boolean) {
        // Clearing first keeps limits or location from an earlier run out of this one.
        reset()

        currentBroadcast = broadcast
        currentIsAudioOnly = isAudioOnly

        authenticator = BroadcastTokenAuthentication(
            clientAPI, context, domain, broadcast, isAudioOnly
        )

        // Login is the first entry in both orders, so every run starts with loginCheck.
        checkAccessOf(accessCheckOrder.first())
    }

    private fun loginCheck() {
        Log.debug(PLAYER_TAG, "loginCheck")

        // Without a stored broadcast the run ends with failedToLoadBroadcast.
        currentBroadcast?.let {broadcast ->
            if (!isLoggedIn() && broadcast.requireLogin != BFBroadcast.BFRequireLogin.No) {
                Log.debug(PLAYER_TAG, "User is NOT Logged in")
                setAccessError(BroadcastAccessError.PresentAlert(BFAlertCode.userCurrentlyNotLoggedIn))
            } else {
                Log.debug(PLAYER_TAG, "Completed Login Check")
                checkAccessAfter(AccessChecks.Login)
            }
        } ?: run {
            setAccessError(
                BroadcastAccessError.PresentAlert(BFAlertCode.failedToLoadBroadcast)
            )
        }
    }

    private fun geoCheck() {
        Log.debug(PLAYER_TAG, "geoCheck")

        // Reviewers skip the lookup entirely, so currentLocation stays null for their
        // presentation.
        if (isAppReviewer) {
            Log.debug(PLAYER_TAG, "Is App Reviewer. Skipping Geo Check")
            checkAccessAfter(AccessChecks.Geo)
            return
        }

        currentBroadcast?.let {broadcast ->
            viewModelScope.launch {
                var alertCode: BFAlertCode? = null
                var customMessage: String? = null
                // Any exception from the lookup ends the run with geoBlockStatusError;
                // return@launch skips the mapping below.
                val isGeoBlocked = try {
                    broadcastGeoCheck.getBroadcastGeoBlockedStatus(broadcast).also {
                        geoCheckStatus = it
                        Log.debug(PLAYER_TAG, "geoCheckStatus $it")
                    }
                } catch (e: Throwable) {
                    setAccessError(BroadcastAccessError.PresentAlert(BFAlertCode.geoBlockStatusError))

                    return@launch
                }

                // Each status either sets an alertCode, which ends the run, or leaves it null,
                // which lets the chain continue.
                when (isGeoBlocked) {
                    GeoBlockCheckStatus.IsNotGeoBlocked -> {

                    }
                    GeoBlockCheckStatus.NoVMapIP -> {
                        alertCode = BFAlertCode.geoBlockNoVmapIP
                    }
                    // Failing to get the domain and failing to get the VMAP both report
                    // geoBlockFailedToGetVMap.
                    GeoBlockCheckStatus.FailedToGetDomain -> {
                        alertCode = BFAlertCode.geoBlockFailedToGetVMap
                    }
                    GeoBlockCheckStatus.FailedToGetVMAP -> {
                        alertCode = BFAlertCode.geoBlockFailedToGetVMap
                    }
                    is GeoBlockCheckStatus.IsNotInGeoBlockedRegion -> {
                        // The location found here is the one later passed into the
                        // BroadcastPresentation.
                        currentLocation = isGeoBlocked.location
                    }
                    is GeoBlockCheckStatus.Error -> {
                        alertCode = BFAlertCode.geoBlockStatusError
                    }
                    is GeoBlockCheckStatus.UndeterminedLocation -> {
                        alertCode = BFAlertCode.geoBlockUndeterminedLocation
                        // Only a non-null message replaces the default; the cases below assign
                        // blockMessage directly, which may still be null.
                        if (isGeoBlocked.blockMessage != null) {
                            customMessage = isGeoBlocked.blockMessage
                        }
                    }
                    is GeoBlockCheckStatus.IsInGeoBlockedRegion -> {
                        alertCode = BFAlertCode.geoBlockIsInGeoBlockedRegion
                        customMessage = isGeoBlocked.blockMessage
                    }
                    is GeoBlockCheckStatus.DeviceDoesNotHaveRequiredFeatures -> {
                        alertCode = BFAlertCode.geoBlockDeviceDoesNotHaveRequiredFeatures
                        customMessage = isGeoBlocked.blockMessage
                    }
                    is GeoBlockCheckStatus.DeviceDoesNotHaveRequiredPermissions -> {
                        alertCode = BFAlertCode.geoBlockDeviceDoeNotHaveRequiredPermissions
                        customMessage = isGeoBlocked.blockMessage
                    }
                }

                // A custom message, when present, is preferred over the plain alert for the same
                // code.
                if (alertCode != null) {
                    customMessage?.let {
                        setAccessError(
                            BroadcastAccessError.PresentAlertWithCustomMessage(alertCode, it)
                        )
                    } ?: run {
                        setAccessError(BroadcastAccessError.PresentAlert(alertCode))
                    }
                } else {
                    Log.debug(PLAYER_TAG, "Completed Geo Check")
                    checkAccessAfter(AccessChecks.Geo)
                }
            }
        } ?: run {
            setAccessError(
                BroadcastAccessError.PresentAlert(
                    BFAlertCode.failedToLoadBroadcast
                )
            )
        }
    }

    private fun authenticationCheck() {
        Log.debug(PLAYER_TAG, "authenticationCheck")

        authenticate()
    }

    private fun purchaseCheck() {
        Log.debug(PLAYER_TAG, "purchaseCheck")

        // Not Implemented
        checkAccessAfter(AccessChecks.Purchase)
    }

    private fun concurrencyCheck() {
        Log.debug(PLAYER_TAG, "Start Concurrency Check")

        // currentLimits is set only by an Authenticated result; when authentication was not
        // required the concurrency step is skipped.
        currentLimits?.let {limits ->
            limits.playerFingerprint = SettingsManager.getGUID(context)

            // The checker calls back through onHandleConcurrentKick; a kick ends the run and
            // otherwise the chain finishes.
            object : ConcurrencyChecker(limits, context) {
                override fun onHandleConcurrentKick(isKicked: Boolean) {
                    Log.debug(PLAYER_TAG, "Concurrent limits reached: $isKicked")
                    if (isKicked) {
                        setAccessError(
                            BroadcastAccessError.PresentAlert(BFAlertCode.tooManyUsersOnAccount)
                        )
                    } else {
                        checkAccessAfter(AccessChecks.Concurrency)
                    }
                }
            }.startConcurrencyCheck()
        } ?: run {
            checkAccessAfter(AccessChecks.Concurrency)
        }
    }

    private fun authenticate() {
        Log.debug(PLAYER_TAG, "Start Authentication")

        viewModelScope.launch {
            // A null authenticator gives a null result, which reaches the null branch below and
            // posts neither event.
            runCatching { authenticator?.authenticate() }
                .onSuccess { success ->
                    Log.debug(PLAYER_TAG, "User is Authorized")

                    when (success) {
                        AuthenticationSuccess.AuthenticationNotRequired -> {
                            Log.debug(PLAYER_TAG, "Authentication not required: Required Login Type - ${currentBroadcast?.requireLogin}")
                            checkAccessAfter(AccessChecks.Authentication)
                        }
                        is AuthenticationSuccess.Authenticated -> {
                            // Only this branch stores limits, which later drive the concurrency
                            // step and the presentation.
                            Log.debug(PLAYER_TAG, "Authenticated Limits: ${(success as AuthenticationSuccess.Authenticated).auth.limits}")
                            currentLimits = success.auth.limits
                            checkAccessAfter(AccessChecks.Authentication)
                        }
                        null -> Unit
                    }
                }
                .onFailure { exception ->
                    if (exception !is AuthenticationFailure) return@launch

                    Log.debug(PLAYER_TAG, "Authentication Failure: $exception")
                    when (exception) {
                        is AuthenticationFailure.FailToLoadResponse -> {
                            setAccessError(
                                BroadcastAccessError.PresentAlert(BFAlertCode.failedToLoadAppAuthStatusTokenResponse)
                            )
                        }
                        is AuthenticationFailure.WithAuthCode -> {
                            setAccessError(
                                BroadcastAccessError.FailWithAuthCode(exception.code, currentBroadcast!!)
                            )
                        }
                        is AuthenticationFailure.UserDoesNotHaveAccessToContent -> {
                            setAccessError(
                                BroadcastAccessError.PresentAlert(BFAlertCode.userDoesNotHaveAccessToContent)
                            )
                        }
                        is AuthenticationFailure.FailToGetDeviceGuid -> {
                            setAccessError(
                                BroadcastAccessError.PresentAlert(BFAlertCode.failedToloadGuid)
                            )
                        }
                        is AuthenticationFailure.LoginExpired -> {
                            setAccessError(BroadcastAccessError.PresentAlert(BFAlertCode.loginExpired))
                        }
                        is AuthenticationFailure.NotLoggedIn -> {
                            setAccessError(BroadcastAccessError.PresentAlert(BFAlertCode.userCurrentlyNotLoggedIn))
                        }
                    }
                }
        }
    }

    // Private Helper Functions

    private fun isLoggedIn(): Boolean {
        // The stored user is looked up per domain, so a login on another domain does not count
        // here.
        val loggedInUser = SettingsManager.fetchLoggedInAppAuthTokenUser(context, domain)

        return if (loggedInUser == null) {
            Log.debug(PLAYER_TAG, "User is NOT Logged in")
            false
        } else {
            // Compares milliseconds; an expired user is removed from settings and the method
            // returns false.
            if (loggedInUser.expires.time < Date().time) {
                SettingsManager.removeLoggedInAppAuthTokenUser(context, domain)
                Log.debug(PLAYER_TAG, "User login expired")
            } else {
                Log.debug(PLAYER_TAG, "User is Logged in")
                // A user of type 1 is treated as an app reviewer, which lets geoCheck be skipped.
                isAppReviewer = loggedInUser.type == 1
                Log.debug(PLAYER_TAG, "User is App Reviewer $isAppReviewer")
                return true
            }
            false
        }
    }

    private fun presentBroadcast(
        broadcast: BFBroadcast,
        isAudioOnly: Boolean,
        limit: AppAuthLimits?,
        location: Location.Info?
    ) {
        Log.debug(PLAYER_TAG, "presentBroadcastEvent")

        // postValue hands the value to observers on the main thread, so this can be called from a
        // coroutine.
        presentBroadcastEvent.postValue(
            BroadcastPresentation(broadcast, isAudioOnly, limit, location)
        )

        // The presentation already holds its values, so clearing state afterwards does not change
        // what was posted.
        reset()
    }

    /**
     * Internal so other code in the module can end a run with an error; it also clears the shared
     * state.
     */
    internal fun setAccessError(error: BroadcastAccessError) {
        accessErrorEvent.postValue(error)

        Log.debug(PLAYER_TAG, "$error")

        reset()
    }

    /**
     * Dispatches one step; each step method is responsible for calling checkAccessAfter or
     * setAccessError.
     */
    private fun checkAccessOf(check: AccessChecks) {
        Log.debug(PLAYER_TAG, "checkAccessOf AccessChecks.$check")

        when (check) {
            AccessChecks.Login -> {
                loginCheck()
            }
            AccessChecks.Purchase -> {
                purchaseCheck()
            }
            AccessChecks.Geo -> {
                geoCheck()
            }
            AccessChecks.Authentication -> {
                authenticationCheck()
            }
            AccessChecks.Concurrency -> {
                concurrencyCheck()
            }
            else -> {
            }
        }
    }

    /**
     * When no step follows, the run ends with a presentation, or with failedToLoadBroadcast if the
     * broadcast was already cleared.
     */
    internal fun checkAccessAfter(check: AccessChecks) {
        getNextCheckAfter(check)?.let {
            checkAccessOf(it)
        } ?: run {
            currentBroadcast?.let {
                presentBroadcast(it, currentIsAudioOnly, currentLimits, currentLocation)
            } ?: setAccessError(
                BroadcastAccessError.PresentAlert(BFAlertCode.failedToLoadBroadcast)
            )
        }
    }

    /**
     * Example with the four-step order: Authentication sits at index 2, so 3 gives Concurrency;
     * Concurrency gives 4, equal to the size, so null. A step not in the order gives -1 plus 1,
     * which restarts at Login.
     */
    private fun getNextCheckAfter(check: AccessChecks): AccessChecks? {
        val currentIndex = accessCheckOrder.indexOf(check) + 1

        return if (currentIndex == accessCheckOrder.size) {
            null
        } else {
            accessCheckOrder[currentIndex]
        }
    }

    /**
     * Clears only per-run values; authenticator, isAppReviewer and iapEnabled are left untouched.
     */
    private fun reset() {
        Log.debug(PLAYER_TAG, "Resetting")

        currentBroadcast = null
        currentIsAudioOnly = false
        currentLocation = null
        currentLimits = null
        geoCheckStatus = null
    }
}
