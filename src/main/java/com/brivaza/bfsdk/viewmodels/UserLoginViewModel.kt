/*
 * Logs a token user in or out for a domain and reports each outcome through a LiveData of
 * UserLoginStatus. Login first checks the user stored for the domain in SettingsManager. It asks
 * the server, keyed by the device GUID, only when no user is stored, and it saves a successful
 * reply so later logins stay local. The callback-based BFClientAPI calls are wrapped as suspend
 * functions and run in viewModelScope, so their results are posted on the main thread once the
 * call returns. Logout clears the stored user and loggedInUser at once, without waiting for the
 * server's answer.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivaza.bfsdk.SettingsManager
import com.brivaza.bfsdk.clientapi.BFClientAPI
import com.brivaza.bfsdk.clientapi.Callback
import com.brivaza.bfsdk.clientapi.request.AppAuthTokenUserRequest
import com.brivaza.bfsdk.clientapi.request.TokenUserLogOutRequest
import com.brivaza.bfsdk.clientapi.response.AppAuthTokenUserResponse
import com.brivaza.bfsdk.clientapi.response.TokenUserLogOutResponse
import com.brivaza.bfsdk.models.api.AppAuthTokenUser

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch

/**
 * The Context is used only for SettingsManager storage and for reading the device GUID.
 */
class UserLoginViewModel(private val clientAPI: BFClientAPI, private val context: Context) : ViewModel() {
    /**
     * Set only when a login succeeds, from storage or from the server, and cleared on logout.
     */
    var loggedInUser: AppAuthTokenUser? = null
        private set

    /**
     * Each loginTokenUser or logoutTokenUser call sets this exactly once, either immediately or
     * later from its coroutine. The getter hands out the mutable object, so callers can also write
     * to it.
     */
    private var userLoginStatus : MutableLiveData<UserLoginStatus> = MutableLiveData<UserLoginStatus>()
    fun userLoginStatus(): MutableLiveData<UserLoginStatus> {
        return userLoginStatus
    }

    /**
     * With a stored user, the status becomes LoggedIn before this returns. Otherwise it arrives
     * only after the server call finishes, so observers must not expect a value right away.
     */
    fun loginTokenUser(domain: String) {
        //give precedence to locally stored user
        val tokenUser = SettingsManager.fetchLoggedInAppAuthTokenUser(context, domain)
        if (tokenUser != null) {
            Log.d("UserLoginViewModel","Searching local")
            this.loggedInUser = tokenUser
            userLoginStatus.value = UserLoginStatus.LoggedIn
            Log.d("UserLoginViewModel","User login found on device")
        } else {
            Log.d("UserLoginViewModel","Fetching login from CMS")
            //no locally stored user fetch from CMS
            val deviceGUID = SettingsManager.getGUID(context)
            val tokenUserRequest =  AppAuthTokenUserRequest()
            tokenUserRequest.setDeviceGuid(deviceGUID)
            // runCatching turns an exception from Callback.onFailure into a failed Result, which
            // gives FailedToLoginWithError. A reply whose isSuccess is false gives
            // LoginResponseFail instead.
            viewModelScope.launch{
                val result = runCatching {
                    getAppAuthTokenUser(tokenUserRequest)
                }
                result.onSuccess {
                    if (it.isSuccess) {
                        // Storing the user makes the next loginTokenUser call for this domain take
                        // the local branch, with no request.
                        SettingsManager.saveLoggedInAppAuthTokenUser(context, it.getUser(), domain)
                        loggedInUser = it.getUser()
                        userLoginStatus.value = UserLoginStatus.LoggedIn
                    } else {
                        userLoginStatus.value = UserLoginStatus.LoginResponseFail
                    }
                    Log.d("UserLoginViewModel", "User logged in via web: " + it.isSuccess)
                }
                result.onFailure {
                    userLoginStatus.value = UserLoginStatus.FailedToLoginWithError
                    Log.d("UserLoginViewModel", "User logged in via web: false-onFailure")
                }
            }
        }
    }

    /**
     * Handle the logout process of a tokenUser from the CMS. If this is not successful the
     * tokenUser will still be removed from the app, but the server will need to remove the user.
     * @param domain Domain the user is stored for
     */
    fun logoutTokenUser(domain: String) {
        // The token comes from storage rather than loggedInUser, so logout works for a domain even
        // if this instance never logged in.
        val tokenUser = SettingsManager.fetchLoggedInAppAuthTokenUser(context, domain)
        if (tokenUser != null) {
            val request= TokenUserLogOutRequest()
            request.token = tokenUser.token

            viewModelScope.launch{
                val result = runCatching {
                    logoutAppAuthTokenUser(request)
                }
                result.onSuccess {
                    if (it.isSuccess) {
                        userLoginStatus.value = UserLoginStatus.LoggedOut
                        SettingsManager.removeLoggedInAppAuthTokenUser(context, domain)
                    } else {
                        userLoginStatus.value = UserLoginStatus.FailedToLogOut
                    }
                    Log.d("UserLoginViewModel", "User logged out of CMS: " + it.isSuccess)
                }
                result.onFailure {
                    userLoginStatus.value = UserLoginStatus.FailedToLogOut
                    Log.d("UserLoginViewModel", "User logged out of CMS: false")
                }
            }

        } else {
            // Without a stored user there is no token to send, so no request is made.
            userLoginStatus.value = UserLoginStatus.FailedToLogOut
        }
        // This runs as soon as the coroutine is launched, not after the server replies. The user
        // is therefore removed locally whether the server logout succeeds, fails or is never sent.
        // The request already holds the token it needs.
        SettingsManager.removeLoggedInAppAuthTokenUser(context, domain)
        loggedInUser = null
    }

    /**
     * Bridges the callback API to a suspend call. onResponse resumes with the reply, while
     * onFailure rethrows t at the suspension point, where the caller's runCatching catches it.
     */
    private suspend fun logoutAppAuthTokenUser(request: TokenUserLogOutRequest): TokenUserLogOutResponse  = suspendCoroutine { cont ->
        clientAPI.logOutTokenUser(request,object : Callback<TokenUserLogOutResponse> {
            override fun onResponse(response : TokenUserLogOutResponse) {
                cont.resume(response)
            }
            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }
        })}

    /**
     * The same bridge as logoutAppAuthTokenUser, but public, so other coroutines can await a token
     * user request directly.
     */
    suspend fun getAppAuthTokenUser(tokenUserRequest : AppAuthTokenUserRequest) : AppAuthTokenUserResponse  = suspendCoroutine { cont ->
        clientAPI.getTokenUser(tokenUserRequest, object : Callback<AppAuthTokenUserResponse> {
            override fun onResponse(response : AppAuthTokenUserResponse) {
                cont.resume(response)
            }
            override fun onFailure(t: Throwable) {
                cont.resumeWithException(t)
            }
        }) }
}
