/*
 * Holds the disconnect button and its progress bar, both found once inside the given root view.
 */
package databinding

import android.view.View
import android.widget.ProgressBar
import com.gitivpn.secureg.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular

class DisconnectButtonBinding(val root: View) {
    val disconnectButton: ButtonRegular = root.findViewById(R.id.disconnectButton)
    val progressBar: ProgressBar = root.findViewById(R.id.progressBar)
}
