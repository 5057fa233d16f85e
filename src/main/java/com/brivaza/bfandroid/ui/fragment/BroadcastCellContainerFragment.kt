package com.brivaza.bfandroid.ui.fragment

import com.brivaza.bfsdk.models.api.BFBroadcast

/**
 * True for every requireLogin value other than No and Login.
 */
fun BFBroadcast.requiresPurchase(): Boolean =
    this.requireLogin != BFBroadcast.BFRequireLogin.No &&
            this.requireLogin != BFBroadcast.BFRequireLogin.Login
