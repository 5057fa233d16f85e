/*
 * Builds the requested ViewModel by reflection, passing the stored BFClientAPI and Context to its
 * constructor, as UserLoginViewModel needs.
 */
package com.brivaza.bfsdk.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.brivaza.bfsdk.clientapi.BFClientAPI

class UserLoginViewModelFactory(private val clientAPI: BFClientAPI, private val context : Context) : ViewModelProvider.Factory  {
    override fun <T : ViewModel?> create(modelClass: Class<T>): T {
         // getConstructor throws NoSuchMethodException when modelClass has no public constructor
         // taking exactly (BFClientAPI, Context).
         return modelClass.getConstructor(BFClientAPI::class.java, Context::class.java).newInstance(clientAPI,context)
    }
}
