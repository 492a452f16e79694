package com.valsavia.sense.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.session.view.PostSessionFragment

/**
 * Message dialog with one main button, an optional header and an optional dismiss button. Built
 * with Builder; the settings live in the arguments so the dialog survives recreation.
 */
class Dialog : DialogFragment() {

    class Builder(id: String) {
        private val args = Bundle().apply { putString(ID, id) }
        private var canDismiss = true

        fun header(@StringRes header: Int) = apply { args.putInt(HEADER, header) }
        fun body(@StringRes body: Int) = apply { args.putInt(BODY, body) }
        fun button(@StringRes button: Int) = apply { args.putInt(BUTTON, button) }
        fun buttonAction(action: ButtonAction) = apply { args.putSerializable(BUTTON_ACTION, action) }

        /**
         * Label of a second button that only closes the dialog.
         */
        fun dismiss(@StringRes dismiss: Int) = apply { args.putInt(DISMISS, dismiss) }

        /**
         * False keeps the dialog open on back and outside taps.
         */
        fun canDismiss(canDismiss: Boolean) = apply { this.canDismiss = canDismiss }

        fun build() = Dialog().also {
            it.arguments = args
            it.isCancelable = canDismiss
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): android.app.Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
                .setMessage(args.getInt(BODY))
                .setPositiveButton(args.getInt(BUTTON)) { _, _ ->
                    (args.getSerializable(BUTTON_ACTION) as ButtonAction?)?.let { perform(it, args.getString(ID)) }
                }
        if (args.containsKey(HEADER)) builder.setTitle(args.getInt(HEADER))
        if (args.containsKey(DISMISS)) builder.setNegativeButton(args.getInt(DISMISS), null)
        return builder.create()
    }

    private fun perform(action: ButtonAction, id: String?) {
        when (action) {
            ButtonAction.PLAY_STORE -> {
                // Recorded so the rate-us dialog is not offered again.
                if (id == PostSessionFragment.RATE_US_DIALOG_ID) SenseApplication.getSharedPrefs().setRateUsCtaClicked()
                val packageName = requireContext().packageName
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
                } catch (e: ActivityNotFoundException) {
                    // No store app: open the store page in the browser.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            }
        }
    }

    companion object {
        private const val ID = "id"
        private const val HEADER = "header"
        private const val BODY = "body"
        private const val BUTTON = "button"
        private const val BUTTON_ACTION = "buttonAction"
        private const val DISMISS = "dismiss"
    }
}
