// Stand-in for androidx core-ktx's Animator.doOnEnd, which the registries reached here do not serve.
// The action runs when the animation ends; Android also ends a cancelled animation.
package androidx.core.animation

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Returns Unit, unlike core-ktx, which returns the added listener.
 */
fun Animator.doOnEnd(action: (animator: Animator) -> Unit) {
    addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) = action(animation)
    })
}
