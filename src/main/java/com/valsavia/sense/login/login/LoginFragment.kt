/*
 * Email and password sign-in screen. It fills in the email from its arguments, checks the input
 * when the login button is tapped, and passes the credentials with SenseApplication.firebaseToken
 * to LoginViewModel.signIn. The view model's loginState LiveData then drives the UI. LOADING shows
 * the progress bar and disables the controls, and SUCCESS hands off through LoginNavigator.logIn.
 * BAD_CREDENTIALS or ERROR re-enables the controls and shows a toast. The observer is registered
 * in onCreate, but LiveData only delivers to a started owner, so states arrive after the synthetic
 * views exist.
 */
package com.valsavia.sense.login.login

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.utils.CustomTypefaceSpan
import com.valsavia.sense.utils.afterTextChanged
import com.valsavia.sense.utils.isValidEmail
import com.valsavia.sense.utils.showToast
import kotlinx.android.synthetic.main.login_fragment.*

class LoginFragment : SenseFragment() {

    companion object {
        private const val PAGE = "email_password_login"
        private const val ALREADY_MEMBER_KEY = "already_member"
        private const val EMAIL_KEY = "email"

        /**
         * showAlreadyMember switches the header to sign_in_looks_like, and email pre-fills the
         * input; a null email leaves the field empty.
         */
        fun newInstance(showAlreadyMember: Boolean, email: String?): LoginFragment {
            val extras = Bundle()
            with(extras) {
                putBoolean(ALREADY_MEMBER_KEY, showAlreadyMember)
                putString(EMAIL_KEY, email)
            }
            val fragment = LoginFragment()
            fragment.arguments = extras
            return fragment
        }
    }

    private lateinit var navigator: LoginNavigator
    private lateinit var viewModel: LoginViewModel

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigator = context as LoginNavigator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the view model to this fragment keeps it across configuration changes, so a
        // sign-in in progress still reports its state to the recreated fragment.
        viewModel = ViewModelProviders.of(this).get(LoginViewModel::class.java)
        observe()
    }

    private fun observe() {
        viewModel.loginState.observe(this, Observer <LoginViewModel.LoginState?> {
            // A null state changes nothing.
            it?.let {
                when(it) {
                    LoginViewModel.LoginState.LOADING -> {
                        loginProgressBar.visibility = View.VISIBLE
                        logInButton.isEnabled = false
                        notAMember.isEnabled = false
                        forgotPassword.isEnabled = false
                    }

                    // No branch here re-enables the controls, so they stay disabled from LOADING.
                    LoginViewModel.LoginState.SUCCESS -> {
                        navigator.logIn()
                    }

                    LoginViewModel.LoginState.BAD_CREDENTIALS -> {
                        loginProgressBar.visibility = View.GONE
                        logInButton.isEnabled = true
                        notAMember.isEnabled = true
                        forgotPassword.isEnabled = true
                        this.showToast(R.string.invalid_credentials, R.string.plz_try_again_reset_pw)
                    }

                    LoginViewModel.LoginState.ERROR -> {
                        loginProgressBar.visibility = View.GONE
                        logInButton.isEnabled = true
                        notAMember.isEnabled = true
                        forgotPassword.isEnabled = true
                        this.showToast(R.string.something_wrong, R.string.plz_try_again)
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Arguments are null if the fragment was built without newInstance, and getBoolean gives
        // false for a missing key; either way the default header stays.
        if (arguments?.getBoolean(ALREADY_MEMBER_KEY) == true) {
            signInHeader.setText(R.string.sign_in_looks_like)
        }
        loginEmailInput.setText(arguments?.getString(EMAIL_KEY))

        // A change in either field re-checks whether the login button is enabled.
        loginEmailInput.afterTextChanged { updateButton() }
        loginPasswordInput.afterTextChanged { updateButton() }

        forgotPassword.setOnClickListener {
            // The trimmed email is handed on, and it may be empty.
            navigator.goToForgotPassword(loginEmailInput.text.trim().toString())
        }

        notAMember.setOnClickListener {
            navigator.goToSignUp()
        }

        logInButton.setOnClickListener {
            // check email
            val email = loginEmailInput.text.trim().toString()
            if (email.isEmpty() || !email.isValidEmail()) {
                this.showToast(R.string.enter_valid_email)
                return@setOnClickListener
            }

            // check password
            if (loginPasswordInput.text.isEmpty()) {
                this.showToast(R.string.please_enter_your_password)
                return@setOnClickListener
            }

            // Unlike the email, the password is sent untrimmed, so leading and trailing spaces
            // count as part of it.
            viewModel.signIn(SenseApplication.firebaseToken, email, loginPasswordInput.text.toString())
        }

        setupFooterText()
        // Sets the button's starting state; for example, a pre-filled email with an empty password
        // leaves it disabled.
        updateButton()
    }

    private fun setupFooterText() {
        val notAMemberMessage = getString(R.string.not_a_member)
        val signUpMessage = getString(R.string.sign_up)

        // not a member message followed by sign up in bold
        val spannableStringBuilder = SpannableStringBuilder(notAMemberMessage)
        spannableStringBuilder.append(signUpMessage)
        // The bold span covers only the appended sign_up text. For example, a 14-character prefix
        // and a 7-character sign_up give a span from index 14 to 21.
        spannableStringBuilder.setSpan(
                CustomTypefaceSpan(ResourcesCompat.getFont(context!!, R.font.museo_sans_700)!!),
                spannableStringBuilder.length - signUpMessage.length, spannableStringBuilder.length, 0
        )
        notAMember.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
    }

    private fun updateButton() {
        // Checks only that both fields are non-empty; the email format is checked on tap, so the
        // button can be enabled while the email is malformed.
        logInButton.isEnabled = !loginEmailInput.text.isNullOrEmpty() && !loginPasswordInput.text.isNullOrEmpty()
    }

    override fun logTag(): String {
        return PAGE
    }
}
