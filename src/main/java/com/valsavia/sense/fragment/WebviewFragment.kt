/*
 * Shows one fixed web page chosen at creation. Each factory method stores a URL and a page name in
 * the fragment arguments, so both survive the fragment being recreated. onCreateView reads them
 * back, adds an Authorization header only for the help URL and loads the page. The stored page
 * name is then reported in place of the generic PAGE when a page view is tracked.
 */
package com.valsavia.sense.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFullScreenFragment

class WebviewFragment : SenseFullScreenFragment() {
    companion object {
        const val PAGE: String = "Webview"
        /**
         * Argument key for the analytics page name.
         */
        private const val PAGE_KEY: String = "page"
        /**
         * Argument key for the URL to load.
         */
        private const val URL_KEY: String = "url"
        private const val HELP_URL: String = "https://support.mindapp.example/hc/en-us"
        private const val TOS_URL: String = "https://www.mindapp.example/en/legal/terms_of_service/?layout=webview"
        private const val PP_URL: String = "https://www.mindapp.example/en/legal/privacy_policy/?layout=webview"
        private const val CA_PRIVACY_URL = "https://www.mindapp.example/en/legal/privacy_policy/#what-information-we-collect"
        private const val PAYPOL_URL = "https://www.mindapp.example/en/legal/payment_policy/?layout=webview"

        /**
         * Each factory pairs one URL with one page name. Creating the fragment any other way
         * leaves arguments null, and onCreateView then throws on arguments!!.
         */
        fun newHelpInstance(): WebviewFragment {
            val args = Bundle()
            args.putString(URL_KEY, HELP_URL)
            args.putString(PAGE_KEY, "help_center")
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }

        fun newTosInstance(): WebviewFragment {
            val args = Bundle()
            args.putString(URL_KEY, TOS_URL)
            args.putString(PAGE_KEY, "terms_of_service")
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }

        fun newPaymentPolicyInstance(): WebviewFragment {
            val args = Bundle()
            args.putString(URL_KEY, PAYPOL_URL)
            args.putString(PAGE_KEY, "payment_policy")
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }

        fun newPrivacyPolicyInstance(): WebviewFragment {
            val args = Bundle()
            args.putString(URL_KEY, PP_URL)
            args.putString(PAGE_KEY, "privacy_policy")
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }

        fun newCaPrivacyPolicyInstance() : WebviewFragment {
            val args = Bundle()
            args.putString(URL_KEY, CA_PRIVACY_URL)
            args.putString(PAGE_KEY, "ca_privacy_policy")
            val fragment = WebviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun logTag() : String = PAGE

    /**
     * Assigned in onCreateView; sendPageViewEvent reads it, so calling that first throws
     * UninitializedPropertyAccessException.
     */
    lateinit var page: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.webview, container, false)
        // A missing page name falls back to PAGE.
        page = arguments!!.getString(PAGE_KEY) ?: PAGE
        val webview = view.findViewById<WebView>(R.id.webview)
        val url = arguments!!.getString(URL_KEY)
        val headers = HashMap<String, String>()
        // Exact string match, so only the help page receives the user's access token. Every other
        // URL loads with an empty header map.
        if (HELP_URL == url) {
            val accessToken = SenseApplication.getAccessToken()
            // The header value is the word OAuth, a space, then the access token.
            headers["Authorization"] = "OAuth " + accessToken
        }
        webview.loadUrl(url, headers)
        webview.settings.javaScriptEnabled = true
        return view
    }

    /**
     * Tracks the page name stored by the factory, for example "terms_of_service" for
     * newTosInstance, rather than PAGE.
     */
    override fun sendPageViewEvent() {
        val events = SenseApplication.getEvents()
        events.trackPageView(page)
    }
}
