package com.brivaza.bfcommon

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * An alert with a title, a message and an OK button. Title and message live in the arguments, so
 * the dialog survives recreation.
 */
class BFAlertDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // A style of 0 makes the builder use the context's default dialog theme.
        val style = if (args.getBoolean("useAppCompatTheme")) R.style.Theme_AppCompat_Dialog_Alert else 0
        return AlertDialog.Builder(requireContext(), style)
            .setTitle(args.getString("title"))
            .setMessage(args.getString("message"))
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    companion object {
        fun createDialog(title: String, message: String, useAppCompatTheme: Boolean): BFAlertDialog {
            val dialog = BFAlertDialog()
            dialog.arguments = Bundle().apply {
                putString("title", title)
                putString("message", message)
                putBoolean("useAppCompatTheme", useAppCompatTheme)
            }
            return dialog
        }
    }
}
