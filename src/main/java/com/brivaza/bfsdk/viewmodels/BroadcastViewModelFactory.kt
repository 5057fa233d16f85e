/*
 * Builds view models through reflection, using a public constructor that takes a BFClientAPI. It
 * passes the same client to each model it creates.
 */
package com.brivaza.bfsdk.viewmodels

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.brivaza.bfsdk.clientapi.BFClientAPI

class BroadcastViewModelFactory(private val clientAPI: BFClientAPI) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
        // getConstructor throws NoSuchMethodException if the requested class has no public
        // constructor with exactly this parameter.
        return modelClass.getConstructor(BFClientAPI::class.java).newInstance(clientAPI)
    }
}
