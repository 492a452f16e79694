/*
 * Shows the open_email_fragment layout and passes a tap on its openEmail button to the host
 * activity through LoginNavigator.openEmail. The host must implement LoginNavigator, since
 * onAttach casts the context to it, and that cast runs before onViewCreated sets up the click
 * listener.
 */
package com.valsavia.sense.login.email

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.login.login.LoginNavigator

class OpenEmailFragment : SenseFragment() {

    companion object {
        private const val TAG = "email_sent"
        fun newInstance(): OpenEmailFragment {
            return OpenEmailFragment()
        }
    }

    private lateinit var navigator: LoginNavigator

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException when the fragment is attached if the host does not
        // implement LoginNavigator.
        navigator = context as LoginNavigator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.open_email_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.openEmail).setOnClickListener { navigator.openEmail() }
    }

    override fun logTag(): String {
        return TAG
    }
}
