/*
 * Abstract listener with one no-argument midPoint hook for subclasses to implement.
 */
package com.brivaza.bfsdk.player

abstract class AdMidPointListener {
    abstract fun midPoint()
}
