/*
 * Turns three store streams (training items, session bundles and playlists) into LiveData for one
 * course screen picked by planId. Each stream is subscribed on the io scheduler and delivered on
 * the main scheduler, keeps its latest list in a field, and reruns setTitles, so the screen is
 * rebuilt from whichever lists have arrived so far. setTitles finds the plan, publishes its title,
 * description, warning and course data, then builds one row per session whose bundle is known.
 * handleBundleIdSelected and clearBundle drive bundleToPlay, and onCleared drops the
 * subscriptions.
 */
package com.valsavia.sense.training.course

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.training.CourseData
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.training.plan.TrainingPlan
import com.valsavia.sense.training.plan.TrainingPlanFactory

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class TrainingCourseViewModel(
    private val planId: String,
    private val plansObservable: Observable<List<TrainingItem>> = SenseApplication.userStore.trainingPlanObservable,
    private val bundlesObservable: Observable<List<SessionBundle>> = SenseApplication.collectionsStore.sessionBundles,
    private val playlistObservable: Observable<List<Playlist>> = SenseApplication.collectionsStore.playlists,
    private val ioThread: Scheduler = Schedulers.io(),
    private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
    private val context: Context = SenseApplication.appContext
) : ViewModel() {
    /**
     * Cleared in onCleared, so a view model that is gone no longer follows the stores.
     */
    private val disposables = CompositeDisposable()
    /**
     * Latest list from each stream; null until that stream first emits.
     */
    private var items: List<TrainingItem>? = null
    private var playlistsList: List<Playlist>? = null
    private var bundles: List<SessionBundle>? = null

    val courseItems = MutableLiveData<List<TrainingCourseItem>>()
    val courseTitle = MutableLiveData<String>()
    val courseDesc = MutableLiveData<String>()
    val courseData = MutableLiveData<CourseData>()
    val warningText = MutableLiveData<String>()
    val bundleToPlay = MutableLiveData<Pair<SessionBundle, String>>()

    /**
     * Subscriptions start at construction, and every emission calls setTitles, so the three
     * streams may arrive in any order.
     */
    init {
        disposables.add(observePlans())
        disposables.add(observeBundles())
        disposables.add(observePlaylists())
    }

    private fun observePlans() = plansObservable.subscribeOn(ioThread)
        .observeOn(mainThread)
        .subscribe({ trainingPlans ->
            items = trainingPlans
            setTitles()

        }, ObservePlansErrorHandler)

    private fun observeBundles() = bundlesObservable
        .subscribeOn(ioThread)
        .observeOn(mainThread)
        .subscribe({ sessionBundles ->
            bundles = sessionBundles
            setTitles()

        }, ObserveBundlesErrorHandler)

    private fun observePlaylists() = playlistObservable
        .subscribeOn(ioThread)
        .observeOn(mainThread)
        .subscribe({ playlists ->
            playlistsList = playlists
            setTitles()

        }, ObservePlaylistsErrorHandler)

    private fun setTitles() {
        // Nothing is published until the factory returns plans built from the current items and
        // playlists.
        val trainingPlans = TrainingPlanFactory.getTrainingPlans(items, playlistsList) ?: return
        // The course is the plan whose first session's playlist id equals planId.
        val thisPlan = trainingPlans.find { it.sessions[0].playlistId == planId }

        if (thisPlan != null) {
            courseTitle.value = thisPlan.title
            courseDesc.value = thisPlan.description
            val previousPlansCompleted = previousPlansCompleted(trainingPlans.indexOf(thisPlan), trainingPlans)

            // A plan starting tomorrow takes precedence over the unfinished-previous-plans
            // warning; an empty string clears any earlier warning.
            when {
                thisPlan.startsTomorrow() -> warningText.value = context.getString(R.string.come_back_next_session)
                !previousPlansCompleted -> warningText.value = context.getString(R.string.must_complete_previous)
                else -> warningText.value = ""
            }

            courseData.value = CourseData.fromKey(planId)
        }

        val nextTrainingItem = thisPlan?.nextTrainingItem
        val courseSessionBundleIds = thisPlan?.sessions?.map { it.sessionBundleId }
        val courseBundles = bundles?.filter { courseSessionBundleIds?.contains(it.id) == true }
        val courseItems = ArrayList<TrainingCourseItem>()
        val sortedSessions = thisPlan?.sessions?.sortedBy { it.availableDate }
        // If no plan matched, indexOf gives -1, the loop runs zero times and this is true, but
        // sortedSessions is then null so no rows are built.
        val thisPlanAvailable = previousPlansCompleted(trainingPlans.indexOf(thisPlan), trainingPlans)
        val thisPlanCompletedToday = thisPlan?.isTrainingCompletedToday ?: false

        sortedSessions?.forEach { trainingSession ->
            val bundle = courseBundles?.find { it.id == trainingSession.sessionBundleId } ?: return@forEach
            // Only the session holding nextTrainingItem's bundle can be playable, and only when it
            // is available, every earlier plan is completed and no training was completed today.
            val isNextSessionPlayable = trainingSession.isAvailable && thisPlanAvailable && bundle.id == nextTrainingItem?.sessionBundleId && !thisPlanCompletedToday

            courseItems.add(TrainingCourseItem(
                bundle.title,
                trainingSession.isCompleted,
                isNextSessionPlayable,
                trainingSession.sessionBundleId
            ))
        }

        // An empty result leaves the previously published rows in place.
        if (courseItems.isNotEmpty()) {
            this.courseItems.value = courseItems
        }
    }

    private fun previousPlansCompleted(index: Int, trainingPlans: List<TrainingPlan>): Boolean {
        // For index 2 this checks plans 0 and 1; index 0 always gives true.
        for (i in 0 until index) if (!trainingPlans[i].isCompleted) return false
        return true
    }

    fun handleBundleIdSelected(bundleId: String) {
        val bundle = bundles?.find { it.id == bundleId }
        if (bundle != null) {
            // The second value joins plan and bundle ids, so planId p1 and bundle b7 give p1-b7;
            // an unknown bundle id publishes nothing.
            bundleToPlay.value = Pair(bundle, "$planId-$bundleId")
        }
    }

    fun clearBundle() {
        bundleToPlay.value = null
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
