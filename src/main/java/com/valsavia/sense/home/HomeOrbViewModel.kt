/*
 * Merges three store streams (session bundles, recommendations and the ids of sessions completed
 * today) into one LiveData holding the bundle to suggest. Each subscription keeps its latest list
 * and calls updateRecommendation. That method posts nothing until all three lists exist and the
 * top recommendation matches a bundle. The subscriptions start in init and are disposed of in
 * onCleared.
 */
package com.valsavia.sense.home

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Recommendation
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.store.CollectionsStore
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.Logger
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Both constructor defaults take the stores from SenseApplication, and either can be passed in
 * instead.
 */
class HomeOrbViewModel(private val userStore: UserStore = SenseApplication.userStore, private val collectionsStore: CollectionsStore = SenseApplication.collectionsStore): ViewModel() {
    val recommendation = MutableLiveData<SessionBundle?>()

    /**
     * Holds all three subscriptions so that onCleared can drop them together.
     */
    private val disposables = CompositeDisposable()

    private var recommendations: List<Recommendation>? = null
    private var sessions: List<SessionBundle>? = null
    private var sessionsCompletedToday: List<String>? = null

    init {
        disposables.add(sessions())
        disposables.add(recommendations())
        disposables.add(sessionsCompletedToday())
    }

    private fun sessions(): Disposable {
        return collectionsStore.sessionBundles.subscribe(
            {
                this.sessions = it
                updateRecommendation()
            },
            {
                // Errors are only logged; the stream then ends and the stored list keeps its last
                // value.
                Logger.logException(Exception(it.message))
            }
        )
    }

    private fun recommendations(): Disposable {
        return userStore.recommendationsObservable.subscribe(
            {
                this.recommendations = it
                updateRecommendation()
            },
            {
                Logger.logException(Exception(it.message))
            }
        )
    }

    private fun sessionsCompletedToday(): Disposable {
        return userStore.todaysSessionsObservable.subscribe(
            {
                this.sessionsCompletedToday = it
                updateRecommendation()
            },
            {
                Logger.logException(Exception(it.message))
            }
        )
    }

    private fun updateRecommendation() {
        // The lowest order wins: for orders 3, 1 and 2, the order-1 recommendation is used; an
        // empty list gives null, and nothing is posted.
        val topRecommendation = recommendations?.sortedBy { it.order }?.firstOrNull()
        topRecommendation?.let {
            // Null, and nothing posted, while no bundle matches the recommended id.
            val bundle = sessions?.filter { it.id == topRecommendation.session_bundle_id }?.firstOrNull()
            bundle?.let {
                sessionsCompletedToday?.let {
                    // For bundle "a" with completed ids ["a"], null is posted; with ["b"], bundle
                    // "a" is posted.
                    if (it.contains(bundle.id)) {
                        // postValue hands the value to the main thread, so it works when a store
                        // emits on another thread.
                        recommendation.postValue(null)
                    } else {
                        recommendation.postValue(bundle)
                    }
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes of every subscription, so no store callback runs after the view model is
        // gone.
        disposables.clear()
    }
}
