/*
 * Turns a password-link request into ForgotPasswordState values for the fragment: LOADING at once,
 * then SUCCESS when the helper's subject completes, or FAILED after logging when it errors.
 */
package com.valsavia.sense.login.password

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.utils.Logger

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * The schedulers have defaults and can be replaced by passing others to the constructor.
 */
class ForgotPasswordViewModel constructor(
    private val ioThread: Scheduler = Schedulers.io(),
    private val mainThread: Scheduler = AndroidSchedulers.mainThread()
) : ViewModel() {

    enum class ForgotPasswordState { LOADING, SUCCESS, FAILED }
    private val state = MutableLiveData<ForgotPasswordState>()

    private var disposable: Disposable? = null

    protected var helper = ForgotPasswordHelper()

    fun getState(): MutableLiveData<ForgotPasswordState> {
        return state
    }

    fun sendLink(email: String) {
        state.value = ForgotPasswordState.LOADING
        disposable = helper.sendMagicLink(email)
            .subscribeOn(ioThread)
            .observeOn(mainThread)
            .doOnComplete {
                state.value = ForgotPasswordState.SUCCESS
            }.doOnError {
                Logger.logException(Exception(it.message))
                state.value = ForgotPasswordState.FAILED
            }.subscribe({}, {})
    }

    /**
     * Disposes this view model's subscription and the helper's pending request.
     */
    override fun onCleared() {
        disposable?.dispose()
        helper.clear()
    }
}
