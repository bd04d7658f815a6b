/*
 * Wraps FragmentManager transactions. Add and replace take a container id and a flag that decides
 * whether the transaction joins the back stack. Removal commits one transaction per fragment and
 * then also pops the back stack.
 */
package dalvoto.audio.videotoaudio.uitls.extension

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import dalvoto.audio.videotoaudio.R

fun FragmentManager.addFragment(idContainer: Int, fragment: Fragment,  isAddBackStack :Boolean) {
    val transaction = this.beginTransaction().setCustomAnimations(R.anim.exit_to_left, R.anim.enter_from_right).add( idContainer,fragment)
    // The flag picks exactly one of these, since calling addToBackStack after
    // disallowAddToBackStack throws IllegalStateException.
    if (!isAddBackStack) {
        transaction.disallowAddToBackStack()
    } else {
        transaction.addToBackStack(null)
    }
    transaction.commit()
}

fun FragmentManager.addFragmentNoAnimation(idContainer: Int, fragment: Fragment,  isAddBackStack :Boolean) {
    val transaction = this.beginTransaction().add( idContainer,fragment)
    if (!isAddBackStack) {
        transaction.disallowAddToBackStack()
    } else {
        transaction.addToBackStack(null)
    }
    transaction.commit()
}

fun FragmentManager.replaceFragment(idContainer: Int, fragment: Fragment, isAddBackStack :Boolean) {
    val transaction = this.beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up).replace(idContainer, fragment)
    if (!isAddBackStack) transaction.disallowAddToBackStack() else transaction.addToBackStack(null)
    transaction.commit()
}


/**
 * An enter animation of 0 means none, so only the exit slides up.
 */
fun FragmentManager.removeFragment(fragment: Fragment){
    this.beginTransaction()
        .setCustomAnimations(0, R.anim.slide_out_up)
        .remove(fragment)
        .commit()
    // Pops the newest back stack entry as a separate step after the removal is committed.
    this.popBackStack()
}

fun FragmentManager.removeAllFragmentAddBackStack(){
    for (fragment in fragments){
        removeFragment(fragment)
    }
}
