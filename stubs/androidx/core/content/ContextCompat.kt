/* Stand-in for androidx.core's ContextCompat and SharedPreferences.edit (androidx.core is not served here). */
package androidx.core.content

import android.content.Context
import android.content.SharedPreferences
import android.os.Process

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}

inline fun SharedPreferences.edit(commit: Boolean = false, action: SharedPreferences.Editor.() -> Unit) {
    val editor = edit()
    editor.action()
    if (commit) editor.commit() else editor.apply()
}
