/*
 * Plays the training-plan Lottie animation from the generate_training_plan layout and, once it
 * ends, asks the host's OnboardingNavigator to open the main activity.
 */
package com.valsavia.sense.onboarding

import android.animation.Animator
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import com.valsavia.sense.R
import com.valsavia.sense.base.SenseFragment

class GenerateTrainingPlanFragment : SenseFragment() {
    private lateinit var navigator: OnboardingNavigator

    companion object {
        private const val TAG = "generating_training_plan"
        fun newInstance() = GenerateTrainingPlanFragment()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails with ClassCastException if the host activity does not implement
        // OnboardingNavigator.
        navigator = context as OnboardingNavigator
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.generate_training_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // this.view is the view that onCreateView returned, so it is non-null once onViewCreated
        // runs. This listener is what ties the animation to navigation.
        this.view!!.findViewById<LottieAnimationView>(R.id.lottieAnim).addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            // Only a finished animation navigates; a cancelled one leaves the user on this screen.
            override fun onAnimationEnd(animation: Animator?) { navigator.goToMainActivity() }
            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {}
        })
    }

    override fun logTag(): String {
        return TAG
    }

}
