/*
 * Binds the main screen by hand: inflation yields the DrawerLayout root, and every view reference,
 * with nested bindings for the speed and disconnect areas, is found once at construction.
 */
package databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.gitivpn.secureg.R

class ActivityMainBinding(val root: DrawerLayout) {
    val timerText: TextView = root.findViewById(R.id.timerText)
    val speedLayout = SpeedLayoutBinding(root.findViewById(R.id.speedLayout))
    val connectButton: Button = root.findViewById(R.id.connectButton)
    val disconnectLayout = DisconnectButtonBinding(root.findViewById(R.id.disconnectLayout))
    val menuRecyclerView: RecyclerView = root.findViewById(R.id.menuRecyclerView)

    companion object {
        // Inflating without a parent skips root layout params; a root that is not a DrawerLayout
        // fails the cast.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null) as DrawerLayout)
    }
}
