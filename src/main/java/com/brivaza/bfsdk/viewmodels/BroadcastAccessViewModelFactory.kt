/*
 * Builds view models by reflection. create looks up a public constructor taking BFClientAPI,
 * Context and String, then passes it the stored client API, context and domain. A class without
 * that exact constructor makes getConstructor throw NoSuchMethodException.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivaza.bfsdk.clientapi.BFClientAPI

class BroadcastAccessViewModelFactory(
    private val mClientAPI: BFClientAPI,
    private val mContext: Context,
    private val domain: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return modelClass
            .getConstructor(BFClientAPI::class.java, Context::class.java, String::class.java)
            .newInstance(mClientAPI, mContext, domain)
    }
}
