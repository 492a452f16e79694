/*
 * Shows a screen where the user confirms an email address, prefilled from the arguments built by
 * newInstance, and requests a sign-in link. The button checks the text locally and shows a toast
 * when it is not a valid email; otherwise it passes the address to ForgotPasswordViewModel. The
 * fragment then reacts to the view model's state. LOADING shows the progress bar and disables the
 * button. SUCCESS hides the bar and asks the host LoginNavigator to open the check-email screen.
 */
package com.valsavia.sense.login.password

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.login.login.LoginNavigator
import com.valsavia.sense.utils.isValidEmail
import com.valsavia.sense.utils.showToast

class ForgotPasswordFragment : SenseFragment() {

    private lateinit var navigator: LoginNavigator
    private lateinit var viewModel: ForgotPasswordViewModel

    override fun logTag(): String = TAG

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement LoginNavigator, or this cast throws ClassCastException
        // when the fragment attaches.
        navigator = context as LoginNavigator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Because the fragment itself is the lifecycle owner, states arrive only while it is
        // started, after onCreateView has built the view that requireView reads.
        viewModel = ViewModelProviders.of(this).get(ForgotPasswordViewModel::class.java)
        observe()
    }

    private fun observe() {
        viewModel.getState().observe(this, Observer { state ->
            if (state == ForgotPasswordViewModel.ForgotPasswordState.LOADING) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.sendLink).isEnabled = false
            } else if (state == ForgotPasswordViewModel.ForgotPasswordState.SUCCESS) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                navigator.goToCheckEmail()
            } else {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                requireView().findViewById<Button>(R.id.sendLink).isEnabled = true
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = layoutInflater.inflate(R.layout.forgot_password_fragment, container, false)
        // requireArguments throws if the fragment was given no arguments bundle; when the key is
        // missing, the field starts empty.
        val email = requireArguments().getString(EMAIL_KEY, "")
        view.findViewById<EditText>(R.id.emailInput).setText(email)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<Button>(R.id.sendLink).setOnClickListener {
            val emailInput = requireView().findViewById<EditText>(R.id.emailInput)
            val enteredEmail = emailInput.text.toString()
            if (enteredEmail.isValidEmail()) {
                viewModel.sendLink(enteredEmail)
            } else {
                showToast(R.string.enter_valid_email)
            }
        }
    }

    companion object {
        private const val TAG = "need_some_help"
        private const val EMAIL_KEY = "email"

        /**
         * The email travels in the arguments bundle, which the framework keeps when it re-creates
         * the fragment.
         */
        fun newInstance(email: String): ForgotPasswordFragment {
            val fragment = ForgotPasswordFragment()
            val args = Bundle()
            args.putString(EMAIL_KEY, email)
            fragment.arguments = args
            return fragment
        }
    }
}
