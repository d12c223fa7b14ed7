/*
 * Inflates the connection status layout without a parent and keeps its status text, found once at
 * construction.
 */
package dialogbinding

import android.view.LayoutInflater
import android.view.View
import com.gitivpn.secureg.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular

class ConnectionStatusBinding(val root: View) {
    val statusText: TextViewRegular = root.findViewById(R.id.statusText)

    companion object {
        fun inflate(inflater: LayoutInflater) = ConnectionStatusBinding(inflater.inflate(R.layout.connection_status, null))
    }
}
