/*
 * Marks whether content loading finished, failed, or has not run.
 */
package com.brivaza.bfsdk.viewmodels

enum class ContentViewModelStatus {
    Unset,
    Finished,
    FailedToGetSites,
    FailedToGetSections,
}
