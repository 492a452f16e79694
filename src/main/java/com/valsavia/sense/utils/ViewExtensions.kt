/*
 * Extension helpers that run a callback once a view has a non-zero size after layout, or after
 * each text change in an EditText.
 */
package com.valsavia.sense.utils

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText

fun View.waitForLayout(f: () -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            if (measuredWidth > 0 && measuredHeight > 0) {
                // Removing the listener before calling f makes f run once; passes with zero width
                // or height are skipped and the listener stays attached.
                viewTreeObserver.removeOnGlobalLayoutListener(this)
                f()
            }
        }
    })
}

//Uses a layout change listener instead of a global layout listener, for views inside a RecyclerView.
fun View.waitForLayoutInRecyclerView(f: () -> Unit) {
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            if (v.measuredWidth > 0 && v.measuredHeight > 0) {
                // Removed before f runs, so f fires at most once, after the first layout with a
                // non-zero size.
                removeOnLayoutChangeListener(this)
                f()
            }
        }
    })
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Runs after every edit with the full current text; the other two callbacks do
            // nothing.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}
