/*
 * Receives menu row clicks with the clicked view and its adapter position.
 */
package base

import android.view.View

interface ServerMenuListener {
    fun onMenuClick(itemView: View, position: Int)
}
