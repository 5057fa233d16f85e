/*
 * Builds view models by reflection, passing clientAPI to the class's BFClientAPI constructor; a
 * class without one throws NoSuchMethodException.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.bfsdk.clientapi.BFClientAPI

class BroadcastRowViewModelFactory(private val clientAPI: BFClientAPI) : ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        return modelClass.getConstructor(BFClientAPI::class.java).newInstance(clientAPI)
    }
}
