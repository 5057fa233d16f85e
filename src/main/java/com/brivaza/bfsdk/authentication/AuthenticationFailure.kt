/*
 * Errors raised by authentication; because the base type extends Throwable, each case is thrown
 * directly and matched with when over the sealed set.
 */
package com.brivaza.bfsdk.authentication

sealed class AuthenticationFailure: Throwable() {
    object LoginExpired : AuthenticationFailure()
    object UserDoesNotHaveAccessToContent : AuthenticationFailure()
    object NotLoggedIn : AuthenticationFailure()
    object FailToLoadResponse : AuthenticationFailure()
    object FailToGetDeviceGuid : AuthenticationFailure()
    data class WithAuthCode(val code: String) : AuthenticationFailure()
}
