/*
 * Shows a platform DatePickerDialog at a given date and forwards the chosen year, month and day to
 * a BFDatePickerOnDateSetListener. The dialog is created and shown directly, not through the
 * DialogFragment lifecycle.
 */
package com.brivaza.bfcommon

import android.app.DatePickerDialog
import android.content.Context
import androidx.fragment.app.DialogFragment

// currently using the 'show picker directly' approach
class BFDatePickerDialog: DialogFragment() {
    companion object {
        fun ShowDatePicker(context: Context, onDateSetListener: BFDatePickerOnDateSetListener, year: Int, month: Int, dayOfMonth: Int) {
            // Values are passed through unchanged, so the month keeps DatePickerDialog's
            // zero-based form.
            val listener = DatePickerDialog.OnDateSetListener{ _, year, month, dayOfMonth ->
                onDateSetListener.setDate(year, month, dayOfMonth)
            }
            DatePickerDialog(context, listener, year, month, dayOfMonth).show()
        }
    }
}
