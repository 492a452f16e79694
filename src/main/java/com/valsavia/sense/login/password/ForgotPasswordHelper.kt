/*
 * Sends the CreateLinkToken mutation for an email and reports its outcome through a
 * CompletableSubject. The subject completes when the response reports createLinkLogin success and
 * errors otherwise; when the request itself fails, the error is also logged.
 */
package com.valsavia.sense.login.password

import com.valsavia.sense.apollo.mutations.CreateLinkToken
import com.valsavia.sense.utils.Logger

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.CompletableSubject

class ForgotPasswordHelper {

    private var disposable: Disposable? = null

    fun sendMagicLink(email: String): CompletableSubject {
        val subject = CompletableSubject.create()
        // Each call replaces disposable, so clear disposes only the most recent request.
        disposable = CreateLinkToken(email).sendRequest()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // A null response, data, result or success flag counts as failure.
                if (it?.data()?.createLinkLogin()?.success() == true) {
                    subject.onComplete()
                } else {
                    subject.onError(Exception("createLinkLogin was not successful"))
                }
            }, {
                Logger.logException(Exception(it.message))
                subject.onError(it)
            })

        return subject
    }

    fun clear() = disposable?.dispose()
}
