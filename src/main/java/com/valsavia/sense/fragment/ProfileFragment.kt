/*
 * Shows the user's profile screen: total mindful minutes and days, a list of past sessions and a
 * calendar marking the days that had a session. While the fragment is resumed it holds
 * subscriptions to the user store's observables, and each emission updates the view on the main
 * thread; onPause disposes them all. Admin status from the store also gates a hidden gesture: four
 * quick taps on the background open the debug screen. Navigation to settings and debug both go
 * through loadFragment, which swaps the activity's container and keeps this screen on the back
 * stack.
 */
package com.valsavia.sense.fragment

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.LinearLayoutManager

import com.valsavia.sense.NavIcon
import com.valsavia.sense.R
import com.valsavia.sense.SenseApplication
import com.valsavia.sense.base.SenseFragment
import com.valsavia.sense.debug.DebugFragment
import com.valsavia.sense.model.SessionHistory
import com.valsavia.sense.utils.MLog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.profile.view.*

class ProfileFragment : SenseFragment() {

    private lateinit var root: View
    private lateinit var navigationCallback : NavigationCallback
    private var disposables : CompositeDisposable? = null
    // Counts presses toward the debug gesture; it is reset after four presses or by a delayed
    // reset.
    var rootTapCount = 0
    // Built on the thread that creates the fragment, so the delayed resets run on that thread's
    // looper.
    var handler = Handler()
    // Stays false until adminObservable emits in onResume, so early taps work only in debug
    // builds.
    var isAdmin = false

    override fun onAttach(context : Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host activity does not implement NavigationCallback.
        navigationCallback = context as NavigationCallback
    }

    override fun onCreateView(inflater : LayoutInflater, container : ViewGroup?, savedInstanceState : Bundle?) : View? {
        val root = inflater.inflate(R.layout.profile, container, false)
        this.root = root

        root.historyRecyclerView.layoutManager = LinearLayoutManager(context)

        root.calendarView.init(Date())
        root.settingsLink.setOnClickListener { loadFragment(SettingsFragment.newInstance(), "settings") }

        listenForDebugMenu()

        return root
    }

    override fun onResume() {
        super.onResume()

        // Marks the profile tab as current each time the screen returns to the front.
        navigationCallback.refreshNavIcons(NavIcon.PROFILE)

        // A new container is made on every resume because onPause disposes and drops the old one.
        disposables = CompositeDisposable().apply {
            // update minutes
            add(SenseApplication.userStore.mindfulMinutesObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { minutes ->
                        if (minutes > 0) {
                            // A count of zero leaves the layout's default text in place. view is
                            // non-null here because subscriptions live only between onResume and
                            // onPause.
                            view!!.minuteCount.text = minutes.toString()
                        }
                    })

            // update days
            add(SenseApplication.userStore.mindfulDaysObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { days ->
                        if (days > 0) {
                            view!!.dayCount.text = days.toString()
                        }
                    })

            //check if admin
            add(SenseApplication.userStore.adminObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe { isAdmin -> this@ProfileFragment.isAdmin = isAdmin })

            // update history
            add(SenseApplication.userStore.historyObservable
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { sessionHistories : ArrayList<SessionHistory> ->
                                view!!.historyRecyclerView.adapter = HistoryAdapter(sessionHistories, requireContext(), this@ProfileFragment)
                                // Each history emission installs a fresh adapter over the whole
                                // list and then refreshes the calendar from the same list.
                                view!!.historyRecyclerView.adapter?.notifyDataSetChanged()
                                updateCalendar(sessionHistories)
                            },
                            {
                                throwable -> MLog.e("ProfileFragment", "historyObservable error: $throwable")
                            }))
        }
    }

    /**
     * Mark all days on the calendar at which a session was completed.
     */
    private fun updateCalendar(sessionHistoryList : ArrayList<SessionHistory>) {
        // Keys are built in the device's time zone; the HashSet collapses several sessions on one
        // day into a single key.
        val dateFormatter = SimpleDateFormat("yyyyMMdd", Locale.US)

        val activeDates = HashSet<String>()

        for (sessionHistory in sessionHistoryList) {
            activeDates.add(dateFormatter.format(sessionHistory.timestamp))
        }
        // setActiveDates replaces the marked set and refresh redraws it.
        view!!.calendarView.setActiveDates(activeDates)
        view!!.calendarView.refresh()
    }

    /**
     * Listen for 4 root taps in a 3 second period to transition to debug menu. Only in debug mode or for admins.
     */
    private fun listenForDebugMenu() {
        root.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v : View?, event : MotionEvent?) : Boolean {
                if (SenseApplication.isDebug() || isAdmin) {
                    if (event?.getAction() == MotionEvent.ACTION_DOWN) {
                        rootTapCount += 1

                        // Taps one to three each post a reset 3 seconds later, and none of those
                        // resets is cancelled, so all four taps must land within 3 seconds of the
                        // first.
                        if (rootTapCount >= 4) {
                            rootTapCount = 0
                            loadFragment(DebugFragment.newInstance(), "debug")
                        } else {
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    rootTapCount = 0
                                }
                            }, 3000)
                        }
                    }
                }

                // The touch is not consumed, so the view's other touch handling is left alone.
                return false
            }
        })
    }

    // Does nothing if the fragment is detached, since activity is then null.
    fun loadFragment(fragment : SenseFragment, tag : String) {
        // The four animations cover entering and leaving on the forward transaction and again when
        // it is popped; addToBackStack lets Back return to this screen.
        activity?.supportFragmentManager
                ?.beginTransaction()
                ?.setCustomAnimations(R.anim.right_to_left_enter, R.anim.right_to_left_exit,
                        R.anim.left_to_right_enter, R.anim.left_to_right_exit)
                ?.replace(R.id.container, fragment, tag)
                ?.addToBackStack("")
                ?.commit()
    }

    override fun onPause() {
        super.onPause()
        disposables?.dispose()
        disposables = null
    }

    override fun logTag() : String = PAGE

    companion object {
        const val PAGE = "profile"
        fun newInstance() = ProfileFragment()
    }
}
