/*
 * Runs code 17 only, passing the server's address to MainActivity.w(); other codes do nothing.
 */
package runnables

import com.selrabex.jimbo2023.app.dto.ServerModel
import com.selrabex.jimbo2023.app.ui.home.MainActivity

class UiRunnable(private val code: Int, private val activity: MainActivity, private val server: ServerModel) : Runnable {
    override fun run() {
        when (code) {
            17 -> MainActivity.w(activity, server.address)
        }
    }
}
