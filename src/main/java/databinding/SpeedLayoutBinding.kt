/*
 * Holds the download and upload speed texts found once under the given root view.
 */
package databinding

import android.view.View
import com.gitivpn.secureg.R
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold

class SpeedLayoutBinding(val root: View) {
    val downloadSpeed: TextViewBold = root.findViewById(R.id.downloadSpeed)
    val uploadSpeed: TextViewBold = root.findViewById(R.id.uploadSpeed)
}
