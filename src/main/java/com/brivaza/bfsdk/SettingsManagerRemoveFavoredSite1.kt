package com.brivaza.bfsdk

// Predicate matching the favored site ID that is to be removed
internal class SettingsManagerRemoveFavoredSite1(private val siteID: Long)  : (Long) -> Boolean{
    /**
     * Matches every entry equal to siteID, so duplicate IDs all match.
     */
    override fun invoke(p1: Long): Boolean {
        return p1 == siteID
    }
}
