/*
 * Runs the MainActivity method picked by the construction code, 2 through 7, so one Runnable type
 * serves each; other codes do nothing.
 */
package base

import com.selrabex.jimbo2023.app.ui.home.MainActivity

class ActivityRunnable(private val activity: MainActivity, private val code: Int) : Runnable {
    override fun run() {
        when (code) {
            2 -> activity.C()
            3 -> activity.D()
            4 -> activity.t()
            5 -> activity.s()
            6 -> activity.F()
            7 -> activity.n()
        }
    }
}
