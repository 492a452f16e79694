/*
 * Turns the user, training-plan, playlist and bundle streams from the application stores into
 * LiveData for the training plan screen. Training items and playlists each call setPlans, which
 * builds plans with TrainingPlanFactory once items have arrived. It then calls validatePlans,
 * which sorts the plans, picks the active index and refreshes the header. A user emission only
 * updates the cached name and the header. Bundles are cached so a click can turn a plan's next
 * item into bundleToPlay, which the UI resets with clearBundle; all subscriber callbacks run on
 * mainThread.
 */
package com.valsavia.sense.training.plan

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.database.User
import com.valsavia.sense.model.Playlist
import com.valsavia.sense.model.SessionBundle
import com.valsavia.sense.training.CourseData
import com.valsavia.sense.training.TrainingItem
import com.valsavia.sense.utils.Logger
import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale

/**
 * Each dependency defaults to the application-wide stores and the standard Rx schedulers, and any
 * of them can be replaced by passing other streams or schedulers.
 */
class TrainingPlanViewModel(
        private val ioThread: Scheduler = Schedulers.io(),
        private val mainThread: Scheduler = AndroidSchedulers.mainThread(),
        private val plansObservable: Observable<List<TrainingItem>> = SenseApplication.userStore.trainingPlanObservable,
        private val user: Observable<User> = SenseApplication.userStore.userObservable,
        private val playlistObservable: Observable<List<Playlist>> = SenseApplication.collectionsStore.playlists,
        private val bundlesObservable: Observable<List<SessionBundle>> = SenseApplication.collectionsStore.sessionBundles,
        private val context: Context = SenseApplication.getAppContext()) : ViewModel() {

    /**
     * These fields hold the latest value from each stream and stay null until that stream first
     * emits.
     */
    private var plans: List<TrainingPlan>? = null
    private var items: List<TrainingItem>? = null
    private var playlists: List<Playlist>? = null
    private var bundles: List<SessionBundle>? = null
    private var name: String? = null

    private val disposables = CompositeDisposable()

    val trainingPlans = MutableLiveData<List<TrainingPlan>>()
    val headerText = MutableLiveData<String>()
    val headerImage = MutableLiveData<Int>()
    val showHeaderCheckmark = MutableLiveData<Boolean>()
    val descText = MutableLiveData<String>()
    val headerColor = MutableLiveData<Int>()
    val bundleToPlay = MutableLiveData<Pair<SessionBundle, String>>()
    val activeIndex = MutableLiveData<Int>()
    val allPlansCompleted = MutableLiveData<Boolean>()
    val noTrainingPlans = MutableLiveData<Boolean>()

    init {
        disposables.add(observeTrainingPlan())
        disposables.add(observeUser())
        disposables.add(observePlaylists())
        disposables.add(observeBundles())
    }

    private fun observeTrainingPlan(): Disposable {
        return plansObservable
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({ trainingItems ->
                    items = trainingItems
                    setPlans()
                }) { throwable -> Logger.logException(Exception(throwable.message)) }
    }

    private fun observeUser(): Disposable {
        return user
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({ user ->
                    name = user?.name
                    setHeaderText()
                }) { throwable -> Logger.logException(Exception(throwable.message)) }
    }

    private fun setHeaderText() {
        // The first plan completed today decides the header. If there is none and the name is
        // known, the welcome text is shown. If neither holds, the header LiveData keep their
        // previous values.
        val doneForToday = plans?.firstOrNull { it.isTrainingCompletedToday }

        when {
            doneForToday != null -> {
                if (doneForToday.isCompleted) {
                    headerText.value = context.getString(R.string.course_complete)
                    descText.value = context.getString(R.string.nice_job_take_time)
                    // The complete image is keyed by the first session's sessionBundleId and falls
                    // back to FUNDAMENTALS when no CourseData matches, so sessions must not be
                    // empty here.
                    headerImage.value = (CourseData.fromKey(doneForToday.sessions[0].sessionBundleId) ?: CourseData.FUNDAMENTALS).completeImage
                } else {
                    val trainingDay = doneForToday.trainingCompletedDay

                    showHeaderCheckmark.value = true

                    // The day number is shown from trainingCompletedDay, 0 displayed as "day 1".
                    if (trainingDay >= 0) {
                        headerText.value = context.getString(R.string.day_n_completed).format(Locale.US, trainingDay + 1)
                    } else {
                        headerText.value = context.getString(R.string.training_path_complete)
                    }

                    descText.value = context.getString(R.string.come_back_tomorrow)
                    // The colour is looked up by playlistId, not bundle id. When no CourseData
                    // matches, headerColor keeps its earlier value.
                    CourseData.fromKey(doneForToday.sessions[0].playlistId)?.let { headerColor.value = it.color }
                }
            }
            name != null -> {
                val hasCompletedOnceThough = plans?.firstOrNull { it.isCompleted } != null
                // This is -1 when plans is null, every plan is completed or the first unfinished
                // plan has no next item, so those cases reach the clearing branch below.
                val sessionProgress = plans?.firstOrNull { !it.isCompleted }?.nextTrainingItem?.currSessionProgress ?: -1L

                // For example, progress 0 with no completed plan gives the welcome text, and
                // progress 0 with one completed plan gives welcome back. Any other progress, such
                // as 3 or -1, blanks both texts and hides the checkmark.
                if (sessionProgress == 0L && !hasCompletedOnceThough) {
                    headerText.value = context.getString(R.string.welcome_name).format(Locale.US, name)
                    descText.value = context.getString(R.string.your_plan_is)
                } else if (sessionProgress == 0L && hasCompletedOnceThough) {
                    headerText.value = context.getString(R.string.welcome_back_name).format(Locale.US, name)
                    descText.value = context.getString(R.string.lets_continue_with)
                } else {
                    headerText.value = ""
                    descText.value = ""
                    showHeaderCheckmark.value = false
                }
            }
        }
    }

    private fun observePlaylists(): Disposable {
        return playlistObservable
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({ playlists ->
                    this.playlists = playlists
                    setPlans()
                }) { throwable -> Logger.logException(Exception(throwable.message)) }
    }

    private fun setPlans() {
        // Playlists may arrive before the training items
        if (items == null) return

        // Only the first item is checked for the no-items marker. In that case noTrainingPlans is
        // set while plans and the header stay unchanged, and an empty list goes to the factory.
        if (items!!.isNotEmpty() && items!![0].noTrainingItemsAvailable()) {
            noTrainingPlans.value = true
        } else {
            // Playlists can still be null at this point and are passed on as they are.
            plans = TrainingPlanFactory.getTrainingPlans(items!!, playlists)
            validatePlans()
        }
    }

    private fun observeBundles(): Disposable {
        return bundlesObservable
                .subscribeOn(ioThread)
                .observeOn(mainThread)
                .subscribe({ fullBundleList -> bundles = fullBundleList }) { throwable -> Logger.logException(Exception(throwable.message)) }
    }

    /**
     * Nothing is emitted when the plan has no next item, bundles have not arrived yet or no bundle
     * id matches.
     */
    fun trainingPlanClicked(plan: TrainingPlan) {
        val nextTrainingItem = plan.nextTrainingItem

        if (nextTrainingItem != null) {
            val bundleToPlay = bundles?.firstOrNull { it.id == nextTrainingItem.sessionBundleId }

            if (bundleToPlay != null) {
                // The bundle is paired with the next item's firebaseId.
                this.bundleToPlay.value = Pair(bundleToPlay, nextTrainingItem.firebaseId)
            }
        }
    }

    /**
     * LiveData keeps its last value, so clearing it stops a newly attached observer from receiving
     * the same bundle again.
     */
    fun clearBundle() {
        bundleToPlay.value = null
    }

    override fun onCleared() {
        super.onCleared()
        // This disposes all four subscriptions added in init.
        disposables.clear()
    }

    fun validatePlans() {
        if (plans != null) {
            // Plans are ordered by the playlistIndex of their first session.
            val sortedList = plans!!.sortedBy { it.sessions[0].playlistIndex }

            if (sortedList.isNotEmpty()) {
                // This returns before trainingPlans, activeIndex and the header are updated when
                // no plan is unfinished.
                allPlansCompleted.value = sortedList.firstOrNull { !it.isCompleted } == null
                if (allPlansCompleted.value!!) {
                    return
                }

                trainingPlans.value = sortedList

                // The active plan is the first one that is unfinished or was completed today. For
                // example, [completed earlier, completed today, unfinished] gives index 1.
                val activePlan = sortedList.firstOrNull { !(it.isCompleted && !it.isTrainingCompletedToday) }
                val index = sortedList.indexOf(activePlan)

                if (index >= 0) {
                    activeIndex.value = index
                }
            } else {
                // An empty list reports false and leaves trainingPlans untouched.
                allPlansCompleted.value = false
            }
        }

        // This runs after plans are set so the header reflects them, and it also runs while plans
        // is still null.
        setHeaderText()
    }

}
