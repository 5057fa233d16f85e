/*
 * Checks whether the stored logged-in token user may watch a broadcast that requires login.
 * authenticate returns early when login is not required. Otherwise it reads the user for the
 * domain from SettingsManager, builds a status request and waits for the client API callback
 * through a suspending bridge. Every failure path ends in a thrown AuthenticationFailure rather
 * than a returned value.
 */
package com.brivaza.bfsdk.authentication

import android.content.Context

import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserStatusRequest
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserStatusResponse
import com.brivaza.bfsdk.models.api.BFBroadcast

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

internal class BroadcastTokenAuthentication (private val clientAPI: BFClientAPI,
                                             private val context: Context,
                                             private val domain: String,
                                             private val broadcast: BFBroadcast,
                                             private val isAudioOnly: Boolean): IAuthentication {

    /**
     * Only BFRequireLogin.No skips the check; any other value requires both a stored user and an
     * authorized response.
     */
    override suspend fun authenticate(): AuthenticationSuccess {

        // Audience token checking
        if (broadcast.requireLogin == BFBroadcast.BFRequireLogin.No) {
            // login not required
            return AuthenticationSuccess.AuthenticationNotRequired
        }

        // Fetch logged in user from storage
        val loggedInUser = SettingsManager.fetchLoggedInAppAuthTokenUser(context, domain)

        // Prep request
        val appAuthStatusTokenRequest = AppAuthTokenUserStatusRequest()
        appAuthStatusTokenRequest.broadcastId = broadcast.id.toInt()

        if (loggedInUser == null) {
            // the broadcast requires login but no logged in user, failure
            throw AuthenticationFailure.NotLoggedIn
        }

        appAuthStatusTokenRequest.token = loggedInUser.token

        // Any error from the call, including failures passed to onFailure, is discarded here and
        // reported below as FailToLoadResponse, so the original cause is lost.
        val response = try {
            authenticateBroadcastAsync(appAuthStatusTokenRequest)
        }
        catch (throwable: Throwable) {
            null
        }

        if (response == null) {
            // Response null, failure
            throw AuthenticationFailure.FailToLoadResponse
        }

        if (!response.isAuthorized()) {
            // unauthorized
            throw AuthenticationFailure.UserDoesNotHaveAccessToContent
        }

        // authorization limits
        val limit = response.limit

        // response.limit is copied into Authentication, while the audio-only flag comes from the
        // constructor, not from the response.
        return AuthenticationSuccess.Authenticated(Authentication(broadcast = broadcast,
            isAudioOnly = isAudioOnly,
            limits =  limit))

    }

    /**
     * Bridges the callback API into a suspend call; the continuation must be resumed exactly once,
     * so a callback that fires twice would throw.
     */
    private suspend fun authenticateBroadcastAsync(appAuthStatusTokenRequest: AppAuthTokenUserStatusRequest) = suspendCoroutine<AppAuthTokenUserStatusResponse> { continuation ->

        clientAPI.appAuthTokenUserStatus(appAuthStatusTokenRequest,
            object: Callback<AppAuthTokenUserStatusResponse> {
                override fun onResponse(response: AppAuthTokenUserStatusResponse) {
                    continuation.resume(response)
                }

                override fun onFailure(t: Throwable) {
                    continuation.resumeWithException(t)
                }

            })

    }
}
