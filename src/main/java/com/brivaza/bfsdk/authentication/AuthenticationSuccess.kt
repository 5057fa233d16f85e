/*
 * Non-failure outcomes: either no login is needed, or the user is authenticated with details.
 */
package com.brivaza.bfsdk.authentication

sealed class AuthenticationSuccess {
    object AuthenticationNotRequired : AuthenticationSuccess()
    data class Authenticated(val auth: Authentication): AuthenticationSuccess()
}
