/*
 * Turns one Collection's id lists into LiveData for a collection screen: playlists resolved from
 * the collections store, the collection's session bundles, the distinct session bundle ids in the
 * user's history, and whether the user is on the free tier. All four lookups start from init. Each
 * stream is observed on mainThread so LiveData values are set on that scheduler, and every
 * subscription goes into one CompositeDisposable that onCleared disposes. A null collection or an
 * empty id list publishes empty lists at once instead of subscribing.
 */
package com.valsavia.sense.library

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.model.SubscriptionState
import com.valsavia.sense.store.CollectionsStore
import com.valsavia.sense.store.UserStore
import com.valsavia.sense.utils.MLog

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The stores and scheduler default to the application-wide instances and the Android main thread;
 * passing others changes where data comes from and which thread delivers it.
 */
class CollectionViewModel(collection: Collection?,
                          private val collectionsStore: CollectionsStore = SenseApplication.collectionsStore,
                          private val userStore: UserStore = SenseApplication.userStore,
                          private val mainThread: Scheduler = AndroidSchedulers.mainThread()) : ViewModel() {
    val playlists = MutableLiveData<List<Playlist>>()
    val completedSessionsIds = MutableLiveData<List<String>>()
    val sessionBundles = MutableLiveData<List<SessionBundle>>()
    val isFreeUser = MutableLiveData<Boolean>()

    private val disposables = CompositeDisposable()

    init {
        // A null collection makes every id argument null, so the first three calls take their
        // empty branches; getIsFreeUser still subscribes.
        getPlaylists(collection?.playlist_ids)
        getCompletedSessions(collection?.playlist_ids)
        getSessions(collection?.session_bundle_ids)
        getIsFreeUser()
    }

    /**
     * The playlist ids only decide whether to subscribe at all; the history itself is not filtered
     * by them.
     */
    private fun getCompletedSessions(playlistIds: ArrayList<String>?) {
        if (playlistIds.isNullOrEmpty()) {
            playlists.value = ArrayList()
            completedSessionsIds.value = ArrayList()
            return
        }

        // Created once per call and refilled from each history emission, so ids gone from the
        // history are dropped.
        val completedSessions = ArrayList<String>()

        disposables.add(userStore.historyObservable
                .observeOn(mainThread)
                .subscribe {
                    completedSessions.clear()
                    for (historyItem in it) {
                        completedSessions.add(historyItem.session_bundle_id)
                    }
                    // For history bundle ids a, b, a this publishes [a, b], in first-seen order.
                    completedSessionsIds.value = completedSessions.distinct()
                })
    }

    /**
     * Output follows the collection's id order, not the store's: ids [p2, p1, p9] against a store
     * holding p1 and p2 give [p2, p1] and log p9.
     */
    private fun getPlaylists(playlistIds: ArrayList<String>?) {
        if (playlistIds.isNullOrEmpty()) {
            playlists.value = ArrayList()
            return
        }

        disposables.add(collectionsStore.playlists
                .observeOn(mainThread)
                .subscribe {
                    val collectionPlaylists = ArrayList<Playlist>()
                    for (playlistId in playlistIds) {
                        // A linear search per id, so each emission costs ids times store size.
                        val playlist = it.find { p -> p.id == playlistId }
                        if (playlist != null) {
                            collectionPlaylists.add(playlist)
                        } else {
                            MLog.e(TAG, "No playlist found for id $playlistId")
                        }
                    }
                    playlists.value = collectionPlaylists
                })
    }

    private fun getSessions(collectionSessionBundleIds: ArrayList<String>?) {
        if (collectionSessionBundleIds.isNullOrEmpty()) {
            sessionBundles.value = ArrayList()
            return
        }

        disposables.add(collectionsStore.sessionBundles
                .observeOn(mainThread)
                .subscribe {
                    // Unlike getPlaylists, this keeps the store's order rather than the
                    // collection's id order.
                    sessionBundles.value = it.filter { collectionSessionBundleIds.contains(it.id) }
                })
    }

    private fun getIsFreeUser() {
        disposables.add(userStore.subscriptionObservable
                .observeOn(mainThread)
                .subscribe {
                    // Any subscription state other than SUBSCRIBER counts as free.
                    isFreeUser.value = it != SubscriptionState.SUBSCRIBER
                })
    }

    override fun onCleared() {
        super.onCleared()
        // Ends all four subscriptions so store emissions stop writing to this cleared model.
        disposables.dispose()
    }

    companion object {
        const val TAG = "CollectionViewModel"
    }
}
