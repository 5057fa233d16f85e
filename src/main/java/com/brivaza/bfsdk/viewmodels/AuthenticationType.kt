/*
 * Two authentication modes, one by token and one by code.
 */
package com.brivaza.bfsdk.viewmodels

enum class AuthenticationType {
    Token,
    Code
}
