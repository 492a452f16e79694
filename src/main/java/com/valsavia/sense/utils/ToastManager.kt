/*
 * Shows one custom toast that lists up to four recent messages, oldest first, each as a title and
 * a body. displayToast clears the list after a long gap and adds the item through addToArray. It
 * then inflates a fresh layout, fills one title/body pair per stored item, and shows the result
 * through the single reused Toast.
 */
package com.valsavia.sense.utils

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.valsavia.sense.R
import com.valsavia.sense.model.ToastItem

class ToastManager(val context: Context) {
    /**
     * Created once in init and reused; only its view changes on each call.
     */
    private var toast: Toast
    private var lastToastDisplayTime = 0L
    /**
     * Oldest item is at index 0; addToArray caps the list at MAX_TOASTS_PER_SCREEN.
     */
    private var toastsArray: ArrayList<ToastItem> = ArrayList()

    init {
        toast = Toast(context)
    }

    fun displayToast(toastItem: ToastItem) {
        //Start over with an empty list if the last toast was shown more than RESET_TIME_MS ago.
        if (System.currentTimeMillis() - lastToastDisplayTime > RESET_TIME_MS) {
            // lastToastDisplayTime starts at 0, so the first call always clears. Example: calls at
            // 0 and 2000 ms show two items; a call at 6000 ms comes 4000 ms later, which is over
            // 3600, so it shows alone.
            toastsArray.clear()
        }
        lastToastDisplayTime = System.currentTimeMillis()
        addToArray(toastItem)

        val layoutInflater = LayoutInflater.from(context)
        val toastLayout = layoutInflater.inflate(R.layout.toast, null, false)

        val layout = toastLayout.findViewById<ConstraintLayout>(R.id.toastContainer)
        layout.minWidth = context.resources.displayMetrics.widthPixels


        val toastTitle1 = toastLayout.findViewById<TextView>(R.id.toastTitle1)
        toastTitle1.text = toastsArray[0].title
        val toastBody1 = toastLayout.findViewById<TextView>(R.id.toastBody1)
        toastBody1.text = toastsArray[0].body

        // A pair is made visible only when that many items are stored; unused pairs keep whatever
        // visibility the layout gives them.
        if (toastsArray.size >= 2) {
            val toastTitle2 = toastLayout.findViewById<TextView>(R.id.toastTitle2)
            toastTitle2.text = toastsArray[1].title
            toastTitle2.visibility = View.VISIBLE

            val toastBody2 = toastLayout.findViewById<TextView>(R.id.toastBody2)
            toastBody2.text = toastsArray[1].body
            toastBody2.visibility = View.VISIBLE
        }

        if (toastsArray.size >= 3) {
            val toastTitle3 = toastLayout.findViewById<TextView>(R.id.toastTitle3)
            toastTitle3.text = toastsArray[2].title
            toastTitle3.visibility = View.VISIBLE

            val toastBody3 = toastLayout.findViewById<TextView>(R.id.toastBody3)
            toastBody3.text = toastsArray[2].body
            toastBody3.visibility = View.VISIBLE
        }

        if (toastsArray.size >= 4) {
            val toastTitle4 = toastLayout.findViewById<TextView>(R.id.toastTitle4)
            toastTitle4.text = toastsArray[3].title
            toastTitle4.visibility = View.VISIBLE

            val toastBody4 = toastLayout.findViewById<TextView>(R.id.toastBody4)
            toastBody4.text = toastsArray[3].body
            toastBody4.visibility = View.VISIBLE
        }

        // Top-left gravity with no offset, plus the screen-wide minimum width, lays the toast
        // across the top of the screen.
        toast.setGravity(Gravity.TOP or Gravity.LEFT, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = toastLayout
        toast.show()
    }

    private fun addToArray(toastItem: ToastItem) {
        toastsArray.add(toastItem)

        // Example: a fifth item makes the size 5, so index 0 is dropped, leaving items two to
        // five.
        if (toastsArray.size > MAX_TOASTS_PER_SCREEN) {
            toastsArray.removeAt(0)
        }
    }

    companion object {
        const val TAG = "ToastMgr"
        const val RESET_TIME_MS = 3600
        const val MAX_TOASTS_PER_SCREEN = 4
    }
}
