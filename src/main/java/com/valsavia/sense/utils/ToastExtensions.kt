package com.valsavia.sense.utils

import android.content.Context
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.ToastItem

/**
 * Shows a title and an optional body in the app's toast.
 */
fun Context.showToast(@StringRes title: Int, @StringRes body: Int? = null) {
    // A missing body becomes an empty string, so ToastItem always gets a body.
    SenseApplication.getToastManager().displayToast(ToastItem(getString(title), body?.let { getString(it) } ?: ""))
}

/**
 * Shows nothing once the fragment is detached.
 */
fun Fragment.showToast(@StringRes title: Int, @StringRes body: Int? = null) {
    context?.showToast(title, body)
}
