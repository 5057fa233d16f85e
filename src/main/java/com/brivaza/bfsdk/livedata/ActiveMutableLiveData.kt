/*
 * A MutableLiveData that holds back values set while no observer is active, queues them in order
 * and replays each one through setValue once an observer becomes active.
 */
package com.brivaza.bfsdk.livedata

import androidx.lifecycle.MutableLiveData
import java.util.LinkedList
import java.util.Queue

class ActiveMutableLiveData<T> : MutableLiveData<T>() {
    private var isActive = false
    private val values: Queue<T> = LinkedList()

    override fun onActive() {
        isActive = true

        while (!values.isEmpty()){
            values.poll()?.let { v: T -> setValue(v) }
        }
    }

    override fun onInactive() {
        isActive = false
    }

    override fun setValue(value: T) {
        if(isActive){
            super.setValue(value)
        } else {
            values.add(value)
        }
    }

}
