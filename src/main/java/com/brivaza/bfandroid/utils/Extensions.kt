/*
 * Casts a fragment's host activity to ParentActivity; it throws if the fragment is detached or has
 * a different host.
 */
package com.brivaza.bfandroid.utils

import androidx.fragment.app.Fragment
import com.brivaza.bfandroid.ui.activity.ParentActivity

fun Fragment.getParentActivity() : ParentActivity {
   return this.activity!! as ParentActivity
}

val Fragment.parentActivity: ParentActivity
    /**
     * JvmName stops this getter from clashing with getParentActivity() above on the JVM.
     */
    @JvmName("parentActivityOf") get() = getParentActivity()
