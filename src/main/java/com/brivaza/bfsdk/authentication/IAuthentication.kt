/*
 * Suspending contract; BroadcastTokenAuthentication returns a success variant or throws
 * AuthenticationFailure.
 */
package com.brivaza.bfsdk.authentication

internal interface IAuthentication {
    suspend fun authenticate(): AuthenticationSuccess
}
