/* Stand-in for androidx.core's ActivityCompat (androidx.core is not served here): the called members, through the platform API. */
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) =
        activity.requestPermissions(permissions, requestCode)
}
