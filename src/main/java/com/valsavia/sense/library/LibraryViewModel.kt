/*
 * Exposes the store's ordered collections, playlists and session bundles as LiveData for the
 * library screen. Each stream is subscribed in init and observed on the Android main thread, so
 * setting the LiveData value there is allowed. Every Disposable goes into one CompositeDisposable
 * cleared in onCleared. An error only logs its message and ends that subscription, and the
 * LiveData keeps its last value.
 */
package com.valsavia.sense.library

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Collection
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.store.CollectionsStore
import com.valsavia.sense.utils.MLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * The store defaults to the application-wide collections store.
 */
class LibraryViewModel(private val store: CollectionsStore = SenseApplication.collectionsStore) : ViewModel() {
    val collections = MutableLiveData<List<Collection>>()
    val playlists = MutableLiveData<List<Playlist>>()
    val sessions = MutableLiveData<List<SessionBundle>>()
    private val disposables = CompositeDisposable()

    init {
        disposables.add(getCollections())
        disposables.add(getPlaylists())
        disposables.add(getSessions())
    }

    private fun getCollections(): Disposable {
        return store.orderedCollections
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ collections.value = it }, { MLog.d("error", it.localizedMessage) })
    }

    private fun getPlaylists(): Disposable {
        return store.playlists
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ playlists.value = it }, { MLog.d("error", it.localizedMessage) })
    }

    private fun getSessions(): Disposable {
        return store.sessionBundles
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ sessions.value = it }, { MLog.d("error", it.localizedMessage) })
    }

    override fun onCleared() {
        super.onCleared()
        // Stops all three subscriptions so the store no longer updates a cleared model.
        disposables.dispose()
    }

    companion object {
        const val TAG = "LibraryViewModel"
    }
}
