/*
 * Runs the sign-up screen: it collects a name, email, password and birth date, keeps the sign-up
 * button enabled only while all four are filled, and passes them to SignUpViewModel.signUp. Each
 * value of signUpState then sets the progress bar, the button, the COPPA lockout banner and the
 * per-field error markers, and may hand off to the host's LoginNavigator. onAttach must run before
 * any navigation, and onCreate registers the observers before the view exists. Because the
 * fragment itself is the observer's lifecycle owner, values arrive only once it is started, after
 * onViewCreated, so the requireView calls have a view to use.
 */
package com.valsavia.sense.login.signup

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.login.login.LoginNavigator
import com.valsavia.sense.login.signup.SignUpViewModel.InvalidField.*
import com.valsavia.sense.login.signup.SignUpViewModel.SignUpState.*
import com.valsavia.sense.utils.CustomTypefaceSpan
import com.valsavia.sense.utils.afterTextChanged
import com.valsavia.sense.utils.showToast

import kotlinx.android.synthetic.main.sign_up_fragment.view.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class SignUpFragment : SenseFragment() {

    /**
     * Scoped to this fragment through ViewModelProviders, so it survives configuration changes
     * along with its LiveData state.
     */
    private lateinit var viewModel: SignUpViewModel
    private lateinit var navigator: LoginNavigator

    override fun logTag(): String = PAGE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement LoginNavigator, or this cast throws ClassCastException
        // when the fragment is attached.
        navigator = context as LoginNavigator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(SignUpViewModel::class.java)
        observe()
    }

    private fun observe() {

        viewModel.signUpState.observe(this, Observer {

            // Every state first resets all three fields to valid with a checkmark, so error
            // markers only come back through the INVALID_DATA branch.
            clearFieldErrors()

            when (it) {
                // A null state hides the progress bar and re-enables the button, but leaves the
                // lockout banner as it was.
                null -> {
                    requireView().progressBar.visibility = View.GONE
                    requireView().signUpButton.isEnabled = true
                }
                LOADING -> {
                    requireView().coppaLockoutView.visibility = View.GONE
                    requireView().progressBar.visibility = View.VISIBLE
                    requireView().signUpButton.isEnabled = false
                }
                SUCCESS_NEW_USER -> {
                    requireView().coppaLockoutView.visibility = View.GONE
                    requireView().progressBar.visibility = View.GONE
                    requireView().signUpButton.isEnabled = true
                    navigator.goToApp()
                }
                SUCCESS_LOG_IN -> {
                    requireView().coppaLockoutView.visibility = View.GONE
                    requireView().progressBar.visibility = View.GONE
                    requireView().signUpButton.isEnabled = true
                    navigator.logIn()
                }
                // The typed email and a true flag go to the existing-account screen; the progress
                // bar and button are left as LOADING set them.
                WRONG_PASSWORD -> {
                    requireView().coppaLockoutView.visibility = View.GONE
                    navigator.goToAlreadyHaveAccount(true, requireView().emailInput.text.toString())
                }
                COPPA_LOCKOUT -> {
                    requireView().coppaLockoutView.visibility = View.VISIBLE
                    // Alpha is reset to fully opaque because the previous fade may have left the
                    // banner transparent.
                    requireView().coppaLockoutView.alpha = 1.0f
                    requireView().signUpButton.isEnabled = true
                    requireView().progressBar.visibility = View.GONE
                    initCoppaFadeOut()
                }
                ERROR -> {
                    requireView().coppaLockoutView.visibility = View.GONE
                    requireView().progressBar.visibility = View.GONE
                    requireView().signUpButton.isEnabled = true
                    showToast(R.string.something_wrong)
                }
                INVALID_DATA -> {
                    requireView().progressBar.visibility = View.GONE
                    requireView().signUpButton.isEnabled = true

                    // Each field is marked invalid only if the invalidFields collection contains
                    // its enum value. For example, a set holding only EMAIL shows the email error
                    // text and error icon, and checkmarks on name and password.
                    viewModel.invalidFields.observe(this, Observer { fields ->
                        updateField(requireView().nameError, requireView().nameIcon, !fields.contains(NAME))
                        updateField(requireView().emailError, requireView().emailIcon, !fields.contains(EMAIL))
                        updateField(requireView().passwordError, requireView().passwordIcon, !fields.contains(PASSWORD))
                    })
                }
            }
        })

    }

    /**
     * Keeps the banner fully opaque for 6000 ms, then fades it to transparent over 1000 ms, so it
     * is gone 7 s after starting. fillAfter holds the transparent end state while visibility stays
     * VISIBLE.
     */
    fun initCoppaFadeOut() {
        val animation: Animation = AlphaAnimation(1.0f, 0.0f)
        animation.fillAfter = true
        animation.startOffset = 6000
        animation.duration = 1000
        requireView().coppaLockoutView.startAnimation(animation)
    }

    fun clearFieldErrors() {
        updateField(requireView().nameError, requireView().nameIcon, true)
        updateField(requireView().emailError, requireView().emailIcon, true)
        updateField(requireView().passwordError, requireView().passwordIcon, true)
    }

    /**
     * The icon is made visible in both cases, so after the first state change every field shows
     * either a checkmark or an error icon.
     */
    fun updateField(errorField: View, icon: ImageView, isValid: Boolean) {

        if (isValid) {
            errorField.visibility = View.GONE
            icon.setImageResource(R.drawable.svg_checkmark)
        } else {
            errorField.visibility = View.VISIBLE
            icon.setImageResource(R.drawable.svg_icon_error)
        }
        icon.visibility = View.VISIBLE
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.sign_up_fragment, container, false)
    }

    /**
     * Uses the current Calendar, so the Date carries the picker's year, month and day with the
     * current time of day.
     */
    private fun getDate(datePicker: DatePicker): Date {
        val calendar = Calendar.getInstance()
        calendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
        return calendar.time
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().nameInput.afterTextChanged { updateButton() }

        requireView().emailInput.afterTextChanged { updateButton() }

        requireView().passwordInput.afterTextChanged { updateButton() }

        // Holds the chosen birth date and is shared by the date listener, the dialog's starting
        // values and the sign-up click. It starts at the current moment, so the dialog first opens
        // on today.
        val cal = Calendar.getInstance()

        val dateSetListener = object : DatePickerDialog.OnDateSetListener {
            override fun onDateSet(view: DatePicker, year: Int, monthOfYear: Int,
                                   dayOfMonth: Int) {
                cal.set(Calendar.YEAR, year)
                cal.set(Calendar.MONTH, monthOfYear)
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
                // monthOfYear is zero-based, as Calendar.MONTH expects, so 0 is formatted as
                // January. Locale.US keeps the month names in English.
                val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.US)
                requireView().birthdateInput.text = sdf.format(cal.time)
                updateButton()
            }
        }
        // click handlers
        requireView().birthdateInput.setOnClickListener {
            // getContext()!! assumes the fragment is still attached when the field is clicked.
            val dialog = DatePickerDialog(
                    getContext()!!,
                    dateSetListener,
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
            )
            dialog.show()
        }

        requireView().signUpButton.setOnClickListener {
            // Only the email is trimmed; the name and password are sent as typed. The birth date
            // is cal.time, which includes the time of day from when cal was created.
            viewModel.signUp(
                    SenseApplication.firebaseToken,
                    requireView().emailInput.text.trim().toString(),
                    requireView().passwordInput.text.toString(),
                    requireView().nameInput.text.toString(),
                    cal.time
            )
        }

        setupLegalFooter()
        // Runs once after the listeners are set, so the button starts disabled while the fields
        // are empty.
        updateButton()

        requireView().termsAndConditions.setOnClickListener {
            navigator.showTermsAndConditions()
        }

        requireView().logIn.setOnClickListener {
            navigator.goToAlreadyHaveAccount(false, requireView().emailInput.text.toString())
        }
    }

    /**
     * Bolds the first occurrence of each legal phrase inside the by_signing_up text, with flags 0.
     * Each phrase string must appear in that text, because indexOf returns -1 otherwise and
     * setSpan rejects a negative start.
     */
    private fun setupLegalFooter() {
        val byText = getString(R.string.by_signing_up)
        val privacyPolicy = getString(R.string.privacy_policy)
        val termsOfService = getString(R.string.terms_of_service)
        val caPrivacy = getString(R.string.ca_privacy)

        val spannable = SpannableStringBuilder(byText)

        // The !! assumes the bundled font always loads; a null result throws here.
        val typeface: Typeface = ResourcesCompat.getFont(getContext()!!, R.font.museo_sans_700)!!

        spannable.run {
            setSpan(CustomTypefaceSpan(typeface), indexOf(privacyPolicy), indexOf(privacyPolicy) + privacyPolicy.length, 0)
            setSpan(CustomTypefaceSpan(typeface), indexOf(termsOfService), indexOf(termsOfService) + termsOfService.length, 0)
            setSpan(CustomTypefaceSpan(typeface), indexOf(caPrivacy), indexOf(caPrivacy) + caPrivacy.length, 0)
        }

        requireView().termsAndConditions.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    /**
     * Whitespace counts as content, so a field holding only spaces still satisfies the non-empty
     * check.
     */
    private fun updateButton() {
        requireView().signUpButton.isEnabled = (requireView().nameInput.text?.isNotEmpty() == true
                && requireView().emailInput.text?.isNotEmpty() == true
                && requireView().passwordInput.text?.isNotEmpty() == true
                && requireView().birthdateInput.text?.isNotEmpty() == true)
    }

    companion object {
        /**
         * Returned by logTag as this screen's log tag.
         */
        private const val PAGE = "signup"

        fun newInstance(): SignUpFragment = SignUpFragment()
    }


}
