/*
 * Lists the login and logout outcomes that UserLoginViewModel posts to its observers.
 */
package com.brivaza.bfsdk.viewmodels

enum class UserLoginStatus {
    FailedToLogOut,
    FailedToLogin,
    LoginResponseFail,
    FailedToLoginWithError,
    LoggedIn,
    LoggedOut
}
