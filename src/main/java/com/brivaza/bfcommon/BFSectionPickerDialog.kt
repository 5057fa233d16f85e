/*
 * Shows a single-choice AlertDialog of section titles, reports the tapped BFSection to a listener
 * and closes the dialog on that first tap.
 */
package com.brivaza.bfcommon

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.brivaza.bfsdk.models.api.BFSection

class BFSectionPickerDialog: DialogFragment() {
    companion object {
        fun ShowSectionPicker(context: Context, onSectionSetListener: BFSectionPickerOnSectionSetListener, sections: ArrayList<BFSection>, selectedSectionIndex: Int, title: String?, appCompatTheme: Boolean) {
            val names = arrayOfNulls<CharSequence>(sections.size)
            for (i in sections.indices)
                names[i] = sections[i].title
            // Style 0 lets the builder take the default alert dialog theme from the context.
            val style = if (appCompatTheme) R.style.Theme_AppCompat_Dialog else 0
            val builder = AlertDialog.Builder(context, style).setTitle(title)
            // `which` indexes sections directly because names was filled in the same order; a
            // selectedSectionIndex of -1 shows no row checked.
            builder.setSingleChoiceItems(names, selectedSectionIndex) { dialog, which ->
                onSectionSetListener.setSection(sections[which])
                dialog.dismiss()
            }
            builder.create().show()
        }
    }
}
