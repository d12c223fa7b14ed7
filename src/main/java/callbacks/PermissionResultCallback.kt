package callbacks

import androidx.activity.result.ActivityResultCallback

// Code 21 is the notification permission request: the grant is the system's, nothing follows
class PermissionResultCallback(code: Int) : ActivityResultCallback<Boolean> {
    override fun onActivityResult(result: Boolean) {}
}
