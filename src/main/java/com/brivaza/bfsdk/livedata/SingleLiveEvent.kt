/*
 * A MutableLiveData for one-shot events. setValue raises a pending flag, and each wrapped observer
 * delivers the value only if it can clear that flag. So a value reaches at most one observer and
 * is not delivered again when an observer resubscribes.
 */
package com.brivaza.bfsdk.livedata

import android.util.Log
import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveEvent<T>: MutableLiveData<T>(){
    private val pending = AtomicBoolean(false)

    @MainThread
    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        if(hasActiveObservers()){
            Log.w(TAG, "Multiple observers registered but only one will be notified of changes.")
        }
        super.observe(owner, Observer { t ->
            if(pending.compareAndSet(true, false)){
                observer.onChanged(t)
            }
        })
    }

    @MainThread
    override fun setValue(t: T?) {
        pending.set(true)
        super.setValue(t)
    }

    @MainThread
    fun call(){
        // Fires the event with no payload, so the observer receives null.
        value = null
    }

    companion object {
        private val TAG = "SingleLiveEvent"
    }
}
