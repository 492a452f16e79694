/*
 * Shows the signed-in user's subscription status and offers a button to subscribe or manage. State
 * comes from two user-store Rx streams, one for the subscription state and one for the expiration
 * timestamp. They are subscribed in onResume and disposed in onPause. Every emission updates the
 * fields below and calls refreshView. refreshView hides the loading spinner, reveals the content
 * and picks texts and visibility from isSubscribed and expirationMilliseconds. The button either
 * opens the store's subscription page or asks the host, through ShowPaywallListener, to show the
 * paywall.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import com.google.firebase.Timestamp
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.base.SenseFullScreenFragment
import com.valsavia.sense.model.SubscriptionState

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class SubscriptionFragment : SenseFullScreenFragment() {
    /**
     * Non-null only between onResume and onPause; disposing it in onPause stops further emissions
     * from reaching refreshView.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * True only when the latest state emitted is SUBSCRIBER; every other state counts as not
     * subscribed.
     */
    private var isSubscribed: Boolean = false
    private var subscriptionExpiration: Timestamp? = null
    /**
     * Zero means no expiration is known, whether no timestamp has arrived or the timestamp was
     * null. For example, 90 seconds becomes 90000.
     */
    private var expirationMilliseconds: Long = 0L
    /**
     * The host context must implement ShowPaywallListener, or the cast in onAttach throws.
     */
    private lateinit var paywallListener: SenseFragment.ShowPaywallListener

    companion object {
        const val PAGE: String = "subscription_status"

        fun newInstance(): SubscriptionFragment = SubscriptionFragment()
    }

    override fun logTag() : String = PAGE

    override fun onAttach(context: Context) {
        super.onAttach(context)
        paywallListener = context as SenseFragment.ShowPaywallListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.subscription_status, container, false)
        val userStore = SenseApplication.getUserStore()
        val user = userStore.currentUser
        val emailView = view.findViewById<TextView>(R.id.subscriptionEmail)
        // With no current user, or no email, the field is left empty.
        val email = user?.email ?: ""
        emailView.text = email

        val button = view.findViewById<Button>(R.id.subscriptionButton)
        button.setOnClickListener { handleClick() }

        return view
    }

    override fun onResume() {
        super.onResume()
        disposables = CompositeDisposable()
        disposables!!.add(SenseApplication.getUserStore().subscriptionObservable.subscribe(Consumer<SubscriptionState> {
            isSubscribed = it == SubscriptionState.SUBSCRIBER
            refreshView()
        }))
        disposables!!.add(SenseApplication.getUserStore().subscriptionExpObservable.subscribe(Consumer<Timestamp> {
            subscriptionExpiration = it
            // A null timestamp yields 0 seconds, which refreshView treats as no expiration.
            val seconds = subscriptionExpiration?.seconds ?: 0L
            expirationMilliseconds = TimeUnit.SECONDS.toMillis(seconds)
            refreshView()
        }))
    }

    override fun onPause() {
        super.onPause()
        disposables?.dispose()
        disposables = null
    }

    /**
     * The first emission from either stream ends the loading state, even if the other stream has
     * not emitted yet. Every call first makes all content visible and then hides what the chosen
     * case does not use. The views are looked up through requireView, which throws if the fragment
     * has no view.
     */
    private fun refreshView() {
        val loadingView = requireView().findViewById<ProgressBar>(R.id.subscriptionLoading)
        loadingView.visibility = View.GONE
        val headerView = requireView().findViewById<TextView>(R.id.subscriptionSubheader)
        headerView.visibility = View.VISIBLE
        val emailHeaderView = requireView().findViewById<TextView>(R.id.subscriptionEmailHeader)
        emailHeaderView.visibility = View.VISIBLE
        val emailView = requireView().findViewById<TextView>(R.id.subscriptionEmail)
        emailView.visibility = View.VISIBLE
        val detailsView = requireView().findViewById<TextView>(R.id.subscriptionDetails)
        detailsView.visibility = View.VISIBLE
        val button = requireView().findViewById<Button>(R.id.subscriptionButton)
        button.visibility = View.VISIBLE
        if (isSubscribed) {
            val subscribedString = resources.getString(R.string.you_are_subscribed)
            headerView.text = subscribedString

            // A subscriber with no known expiration gets only the header. The details, renew line
            // and button are hidden, so a subscriber cannot reach the manage page until an
            // expiration arrives.
            if (expirationMilliseconds != 0L) {
                val expirationDate = Date(expirationMilliseconds)
                // Formats with a full month name, an unpadded day and a four-digit year, in US
                // English whatever the device language.
                val sdf = SimpleDateFormat("MMMM d, yyyy", Locale.US)
                val sdfDate = sdf.format(expirationDate)
                val renewString = resources.getString(R.string.your_subscription_will_renew_on)
                val renewText = String.format(renewString, sdfDate, Locale.US)
                val purchasedString = resources.getString(R.string.membership_purchased_via_google)
                detailsView.text = purchasedString
                val renewView = requireView().findViewById<TextView>(R.id.subscriptionRenew)
                renewView.text = renewText
                button.text = resources.getString(R.string.manage)

                renewView.visibility = View.VISIBLE
            } else {
                detailsView.visibility = View.GONE
                val renewView = requireView().findViewById<TextView>(R.id.subscriptionRenew)
                renewView.visibility = View.GONE
                button.visibility = View.GONE
            }
        } else {
            // The renew line is not touched in this case, so its visibility stays as the layout or
            // an earlier call left it.
            headerView.text = resources.getString(R.string.youre_not_subscribed)
            detailsView.text = resources.getString(R.string.enjoy_unlimited_access)
            button.text = resources.getString(R.string.subscribe)
        }
    }

    private fun handleClick() {
        if(isSubscribed) {
            // Opens the store's subscriptions page for this app's package in whatever handles
            // ACTION_VIEW.
            startActivity(Intent(Intent.ACTION_VIEW, getPlayStoreUri()))
        } else {
            // Non-subscribers are passed to the host to show the paywall.
            paywallListener.showPaywall()
        }
    }

    /**
     * Builds a path of store, account and subscriptions, then adds the app's package name as the
     * package query parameter.
     */
    private fun getPlayStoreUri(): Uri {
        val builder = Uri.Builder()
        builder.scheme("http")
                .authority("play.google.com")
                .appendPath("store")
                .appendPath("account")
                .appendPath("subscriptions")
        return builder.appendQueryParameter("package", context?.packageName).build()
    }
}
