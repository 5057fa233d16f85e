/*
 * Builds view models by reflection, passing each one the single client API this factory holds.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivaza.bfsdk.clientapi.BFClientAPI

@Suppress("UNCHECKED_CAST")
class VideoSourceViewModelFactory(private val clientAPI: BFClientAPI) : ViewModelProvider.Factory {
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // The requested class needs a public constructor taking exactly one BFClientAPI; otherwise
        // getConstructor throws NoSuchMethodException.
        return modelClass.getConstructor(BFClientAPI::class.java).newInstance(clientAPI)
    }
}
