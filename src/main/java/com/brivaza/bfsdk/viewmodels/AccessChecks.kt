/*
 * Names five kinds of access check: login, purchase, geo, concurrency and authentication.
 */
package com.brivaza.bfsdk.viewmodels

enum class AccessChecks {
    Login,
    Purchase,
    Geo,
    Concurrency,
    Authentication
}
