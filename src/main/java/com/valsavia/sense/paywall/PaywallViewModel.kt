/*
 * Combines the latest offering and free-trial eligibility into one LiveData value for the paywall
 * UI. Each emission from either stream stores its value and calls setOffering. setOffering
 * publishes only once both values are non-null, so the first publication waits for the slower
 * stream. An error is logged and ends only that stream's subscription. Both subscriptions are
 * cleared in onCleared.
 */
package com.valsavia.sense.paywall

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.PurchaseOffering
import com.valsavia.sense.store.OfferingsStore
import com.valsavia.sense.utils.Logger
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

/**
 * The defaults bind to the app-wide stores; passing other observables replaces them.
 */
class PaywallViewModel(
  offeringObservable: Observable<PurchaseOffering> = OfferingsStore.offering,
  freeTrialEligibleObservable: Observable<Boolean> = SenseApplication
    .getUserStore()
    .trialEligibleObservable
) : ViewModel() {

  private var offering: PurchaseOffering? = null
  private var freeTrialEligible: Boolean? = null
  private val disposable = CompositeDisposable()
  val purchaseOffering = MutableLiveData<PurchaseOffering>()

  init {
    disposable.add(
      offeringObservable.subscribe(
        {
          offering = it
          setOffering()
        }, {
          Logger.logException(Exception(it.message))
        }
      )
    )

    disposable.add(
      freeTrialEligibleObservable.subscribe(
        {
          freeTrialEligible = it
          setOffering()
        }, {
          Logger.logException(Exception(it.message))
        }
      )
    )
  }

  // Publishes the offering only once both the offering and trial eligibility are known
  private fun setOffering() {
    val offering = offering
    val freeTrialEligible = freeTrialEligible

    if (offering != null && freeTrialEligible != null) {
      // This changes the stored offering object in place before publishing it.
      offering.freeTrial = freeTrialEligible
      // Setting value directly requires both streams to emit on the main thread.
      purchaseOffering.value = offering
    }
  }

  override fun onCleared() {
    super.onCleared()
    disposable.clear()
  }
}
