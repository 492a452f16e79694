/*
 * Shows how many mindful minutes a finished session earned, read from the arguments set by
 * newInstance, and a finish button that asks the host activity to close the player. Half a second
 * after the view is created it may show a rating dialog. The dialog appears only if its
 * call-to-action has never been clicked and the session now being counted is the 2nd, 10th or
 * 20th. The host activity must implement ClosePlayerCallback, which onAttach casts and stores for
 * the button.
 */
package com.valsavia.sense.session.view

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.FragmentTransaction
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.utils.ButtonAction
import com.valsavia.sense.utils.Dialog
import com.valsavia.sense.utils.FragmentTransactionException
import com.valsavia.sense.utils.Logger

class PostSessionFragment : SenseFragment() {

    private lateinit var closePlayerCallback: SenseFragment.ClosePlayerCallback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the callback, this cast throws ClassCastException as soon
        // as the fragment attaches.
        closePlayerCallback = context as SenseFragment.ClosePlayerCallback
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.post_session_screen, container, false)

        // The fragment must be made through newInstance; with no arguments the !! throws, and a
        // missing key gives 0.
        val mindfulMinutes: Int = arguments!!.getInt(MINDFUL_MINUTES)

        val minutes: TextView = root.findViewById(R.id.numMindfulMinutes)
        minutes.text = mindfulMinutes.toString()


        val finishButton: Button = root.findViewById<Button>(R.id.finishButton).apply {
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The true argument is passed straight to the host's closePlayer.
                    closePlayerCallback.closePlayer(true)
                }
            })
        }

        // Show Rate Us dialog after a short delay
        Handler().postDelayed(
            object : Runnable {
                override fun run() {
                    // Runs 500 ms later on the Looper of the thread that created the view, after
                    // the summary is already on screen.
                    showRateUsDialog()
                }
            },
            RATE_US_DELAY
        )

        return root
    }

    private fun showRateUsDialog() {
        // See if user has already clicked on Rate Us CTA
        if (SenseApplication.getSharedPrefs().hasRateUsCtaBeenClicked()) {
            Log.d(TAG, "Rate us CTA has already been clicked")
            return
        }

        // See if session is number 2, 10, or 20
        val sessionsComplete = SenseApplication.getSharedPrefs().getNumCompletedSessions() + 1
        if (!intArrayOf(2, 10, 20).contains(sessionsComplete)) {
            Log.d(TAG, "User has completed $sessionsComplete sessions (not 2, 10 or 20)")
            return
        }

        val rateUsDialog: Dialog = Dialog.Builder(RATE_US_DIALOG_ID)
                .header(R.string.loving_lumosity_mind)
                .body(R.string.please_rate_us)
                .button(R.string.rate_now)
                .buttonAction(ButtonAction.PLAY_STORE)
                .dismiss(R.string.maybe_later)
                .build()

        // Ensure we can get a fragment transaction before showing the dialog
        val transaction: FragmentTransaction? = activity?.supportFragmentManager?.beginTransaction()?.addToBackStack(null)

        if (transaction != null) {
            rateUsDialog.show(transaction, "dialog")
        } else {
            // When no transaction is available, the failure is logged as an exception and no
            // dialog is shown.
            Logger.logException(FragmentTransactionException("Cannot display Rate Us dialog"))
        }

    }

    override fun logTag(): String = TAG

    companion object {
        const val TAG = "session_complete"
        const val RATE_US_DIALOG_ID = "rate_us"
        private const val RATE_US_DELAY = 500L
        /**
         * Bundle key shared by newInstance, which writes the minutes, and onCreateView, which
         * reads them.
         */
        private val MINDFUL_MINUTES = "mindful_minutes"

        /**
         * Storing the minutes in arguments rather than a field lets the value survive when the
         * fragment is recreated.
         */
        fun newInstance(minutes: Int): PostSessionFragment {
            val fragment = PostSessionFragment()

            val args = Bundle()
            args.putInt(MINDFUL_MINUTES, minutes)
            fragment.arguments = args

            return fragment
        }
    }
}
