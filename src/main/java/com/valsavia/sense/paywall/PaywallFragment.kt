/*
 * Shows a paywall that waits for a purchase offering from its view model, then builds either a
 * free-trial layout or a plain price layout and starts a purchase through the RevenueCat Purchases
 * SDK. onStart shows a full-screen spinner, arms a timeout and observes the offering. Each
 * arriving offering is stored in `offering`, which the timeout and handlePurchase both read. The
 * host activity must implement PaywallNavigator, which receives close, error and legal-link
 * requests.
 */
package com.valsavia.sense.paywall

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.os.Bundle
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.model.PurchaseOffering
import com.valsavia.sense.utils.CustomTypefaceSpan
import com.valsavia.sense.utils.Logger
import com.revenuecat.purchases.PurchaserInfo
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.makePurchaseWith
import java.util.Locale

class PaywallFragment : SenseFragment() {

    /**
     * Set in onAttach by casting the context, so a host that does not implement PaywallNavigator
     * fails there with a ClassCastException.
     */
    private lateinit var navigator: PaywallNavigator
    private lateinit var viewModel: PaywallViewModel
    /**
     * Stays null until the first emission; the timeout treats null as failure to load, and
     * handlePurchase dereferences it with !!.
     */
    private var offering: PurchaseOffering? = null

    override fun logTag() = TAG

    override fun onAttach(context: Context) {
        super.onAttach(context)
        navigator = context as PaywallNavigator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PaywallViewModel::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.paywall, container, false)

        // The default display's pixel height is used to make the trial header exactly one screen
        // tall; its params are changed in place before the view is returned and laid out.
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)

        val height = displayMetrics.heightPixels
        val freeTrialAboveFold = view.findViewById<View>(R.id.freeTrialAboveFold)
        val heightParam = freeTrialAboveFold.layoutParams
        heightParam.height = height
        heightParam.width = ViewGroup.LayoutParams.MATCH_PARENT

        return view
    }

    override fun onStart() {
        super.onStart()
        // The spinner is shown before observing, so it covers the screen until initWithOffering
        // hides it.
        placeLoading()
        setTimeout()

        // LiveData delivers an already-set value right after registration, so a cached offering
        // renders at once.
        viewModel.purchaseOffering.observe(this, Observer<PurchaseOffering> { purchaseOffering ->
            initWithOffering(purchaseOffering)
        })
    }

    /**
     * Stretches the progress bar to the screen height and reassigns its params so the change is
     * applied.
     */
    private fun placeLoading() {
        requireView().findViewById<ProgressBar>(R.id.trialLoading).visibility = View.VISIBLE

        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager?.defaultDisplay?.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels

        val heightParam = requireView().findViewById<ProgressBar>(R.id.trialLoading).layoutParams
        heightParam.height = height

        requireView().findViewById<ProgressBar>(R.id.trialLoading).layoutParams = heightParam
    }

    private fun initWithOffering(purchaseOffering: PurchaseOffering) {
        this.offering = purchaseOffering

        // freeTrial is a nullable Boolean, so both null and false lead to the plain paywall.
        if (purchaseOffering.freeTrial == true) {
            initTrialView(purchaseOffering)
        } else {
            initPaywall(purchaseOffering)
        }

        // The spinner is hidden only after either layout is fully built.
        requireView().findViewById<ProgressBar>(R.id.trialLoading).visibility = View.GONE
    }

    private fun initTrialView(purchaseOffering: PurchaseOffering) {
        requireView().findViewById<View>(R.id.aboveFold).visibility = View.GONE
        requireView().findViewById<View>(R.id.freeTrialAboveFold).visibility = View.VISIBLE

        // Each pair maps a checklist container to a string resource; every container holds its own
        // checkboxText view.
        for ((id, stringId) in CHECKLIST_STRINGS) {
            requireView().findViewById<ViewGroup>(id).findViewById<TextView>(R.id.checkboxText).setText(stringId)
        }

        requireView().findViewById<View>(R.id.belowFold).visibility = View.VISIBLE

        val firstDays = String.format(Locale.US, getString(R.string.first_days), purchaseOffering.trialDays)
        requireView().findViewById<TextView>(R.id.firstDays).text = firstDays

        val duration = getDurationString(purchaseOffering)
        // The try_free format takes its arguments in the order trial days, price, then duration.
        val tryDays = String.format(Locale.US,
                getString(R.string.try_free), purchaseOffering.trialDays, purchaseOffering.price, duration)
        requireView().findViewById<TextView>(R.id.tryDaysFree).text = tryDays

        setDisclaimer(purchaseOffering.trialDays, true)

        requireView().findViewById<Button>(R.id.startTrial).isEnabled = true
        requireView().findViewById<Button>(R.id.startTrial).setOnClickListener {
            handlePurchase()
        }

        requireView().findViewById<AppCompatImageView>(R.id.trialClose).setOnClickListener {
            navigator.close()
        }
    }

    /**
     * numDays is read only in the trial branch; the plain paywall passes NOT_IN_TRIAL, which is
     * ignored.
     */
    private fun setDisclaimer(numDays: Int, isInTrial: Boolean) {
        val disclaimer = if (isInTrial) {
            String.format(Locale.US, getString(R.string.disclaimer_1), numDays)
        } else {
            getString(R.string.by_purchasing_you_agree)
        }
        val disclaimer2 = getString(R.string.disclaimer_2)
        val disclaimer3 = getString(R.string.disclaimer_3)
        val disclaimer4 = getString(R.string.disclaimer_4)

        val disclaimer5 = getString(R.string.disclaimer_5)

        // The three linked parts are appended after the base text in a fixed order, so together
        // they form the tail of the builder when the bold span is set.
        val spanText = SpannableStringBuilder(disclaimer)
        addSpan(spanText, disclaimer2) {
            navigator.showTermsOfService()
        }
        addSpan(spanText, disclaimer3) {
            navigator.showPaymentPolicy()
        }
        addSpan(spanText, disclaimer4) {
            navigator.showPrivacyPolicy()
        }

        // bold typeface over the three linked parts only; the trailing text is appended afterwards
        val tf = ResourcesCompat.getFont(requireContext(), R.font.museo_sans_700)!!
        // Example: with a 40-character base and link parts of 5, 6 and 7 characters, the length is
        // 58, so the span covers 40 to 58.
        spanText.setSpan(CustomTypefaceSpan(tf),
                spanText.length - disclaimer2.length - disclaimer3.length - disclaimer4.length, spanText.length, 0)
        spanText.append(disclaimer5)

        // Without LinkMovementMethod the TextView ignores taps on ClickableSpans.
        requireView().findViewById<TextView>(R.id.disclaimerText).movementMethod = LinkMovementMethod.getInstance()
        requireView().findViewById<TextView>(R.id.disclaimerText).setText(spanText, TextView.BufferType.SPANNABLE)
    }

    /**
     * Appends the text, then attaches the click span to exactly the last text.length characters,
     * which is the text just appended.
     */
    private fun addSpan(spanText: SpannableStringBuilder, text: String, clickFunction: () -> Unit) {
        spanText.append(text)
        spanText.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                clickFunction()
            }

            // Draws the link in linkColor with no underline, overriding the default link style.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.linkColor = ContextCompat.getColor(requireContext(), R.color.linkColor)
                ds.color = ContextCompat.getColor(requireContext(), R.color.linkColor)
                ds.isUnderlineText = false
            }
        }, spanText.length - text.length, spanText.length, 0)
    }

    private fun initPaywall(purchaseOffering: PurchaseOffering) {
        requireView().findViewById<View>(R.id.freeTrialAboveFold).visibility = View.GONE
        requireView().findViewById<View>(R.id.aboveFold).apply { visibility = View.VISIBLE }

        // The size comes from system display metrics rather than the activity window; the params
        // are reassigned so the new size takes effect.
        val height = Resources.getSystem().displayMetrics.heightPixels
        val width = Resources.getSystem().displayMetrics.widthPixels

        val heightParam = requireView().findViewById<View>(R.id.aboveFold).layoutParams
        heightParam.height = height
        heightParam.width = width
        requireView().findViewById<View>(R.id.aboveFold).layoutParams = heightParam

        requireView().findViewById<View>(R.id.belowFold).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.aboutYourPurchase).visibility = View.VISIBLE

        val price = purchaseOffering.price
        val duration = getDurationString(purchaseOffering)
        val priceString = String.format(Locale.US, getString(R.string.price_per_duration), price, duration)

        requireView().findViewById<Button>(R.id.paywallCta).text = priceString

        setDisclaimer(NOT_IN_TRIAL, false)

        requireView().findViewById<Button>(R.id.paywallCta).setOnClickListener {
            handlePurchase()
        }

        requireView().findViewById<AppCompatImageView>(R.id.paywallClose).setOnClickListener {
            navigator.close()
        }
    }

    /**
     * Only the exact string "yearly" selects the year wording; any other value, null included,
     * yields the month wording.
     */
    private fun getDurationString(purchaseOffering: PurchaseOffering) =
            if (purchaseOffering.timePeriod == "yearly") {
        getString(R.string.duration_year)
    } else {
        getString(R.string.duration_month)
    }


    /**
     * Both buttons are disabled while the purchase runs to block repeat taps; both are looked up
     * whichever layout is showing.
     */
    private fun handlePurchase() {
        SenseApplication.events.track("click_start_free_trial")
        requireView().findViewById<ProgressBar>(R.id.trialLoading).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.paywallCta).isEnabled = false
        requireView().findViewById<Button>(R.id.startTrial).isEnabled = false

        // Buttons get their listeners only after initWithOffering has stored the offering, so
        // `offering` is set by the time a tap reaches here.
        val product = offering!!.skuDetails // will exist or would not be showing purchase view

        // The first lambda handles errors, including user cancellation; the second handles a
        // completed purchase.
        Purchases.sharedInstance.makePurchaseWith(activity as Activity, product,
                { error: PurchasesError, userCancelled: Boolean ->
                    val (code, msg, underlying) = Triple(error.code, error.message, error.underlyingErrorMessage)
                    // On error the spinner is hidden and the buttons re-enabled, so the user stays
                    // on the paywall and can retry.
                    requireView().findViewById<ProgressBar>(R.id.trialLoading).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.paywallCta).isEnabled = true
                    requireView().findViewById<Button>(R.id.startTrial).isEnabled = true

                    // Cancellations are logged as exceptions too, with the cancel flag in the
                    // message.
                    Logger.logException(Exception("$code: $msg; $underlying, canceled=$userCancelled"))
                },
                { _, customerInfo: PurchaserInfo ->
                    requireView().findViewById<ProgressBar>(R.id.trialLoading).visibility = View.GONE
                    requireView().findViewById<Button>(R.id.paywallCta).isEnabled = true
                    requireView().findViewById<Button>(R.id.startTrial).isEnabled = true

                    // The trial start is recorded only when the purchaser has an active
                    // entitlement; the paywall closes either way.
                    if (customerInfo.activeEntitlements.isNotEmpty()) {
                        SenseApplication.userStore.setFreeTrialStart(purchaserInfo = customerInfo)
                    }
                    navigator.close()
                })
    }

    // closes the paywall with an error if no offering has arrived within TIMEOUT_MS
    private fun setTimeout() {
        // The no-argument Handler posts to the calling thread's looper, here the main thread from
        // onStart; if an offering arrived within the delay the runnable does nothing.
        Handler().postDelayed({
            if (offering == null) {
                Logger.logException(Exception("Billing info error, paywall timeout"))
                navigator.closeWithError()
            }
        }, TIMEOUT_MS)
    }

    companion object {
        private val TAG = "trial_purchase"
        /**
         * Placeholder day count for the non-trial disclaimer.
         */
        private val NOT_IN_TRIAL = -1

        /**
         * Milliseconds to wait for an offering before closing with an error.
         */
        private val TIMEOUT_MS = 5000L

        fun newInstance(): PaywallFragment {
            return PaywallFragment()
        }

        /**
         * Pairs each checklist container id with the string resource shown in its checkbox text.
         */
        private val CHECKLIST_STRINGS = listOf(
                R.id.checklist1 to R.string.check_1,
                R.id.checklist2 to R.string.check_2,
                R.id.checklist3 to R.string.check_3,
                R.id.checklist4 to R.string.check_4)

    }
}
