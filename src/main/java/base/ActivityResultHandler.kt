/*
 * Calls MainActivity.x() when a result for construction code 0 comes back as RESULT_OK; every
 * other code or result code does nothing.
 */
package base

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.selrabex.jimbo2023.app.ui.home.MainActivity

class ActivityResultHandler(private val activity: MainActivity, private val code: Int) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        when (code) {
            0 -> if (result.resultCode == Activity.RESULT_OK) activity.x()
        }
    }
}
