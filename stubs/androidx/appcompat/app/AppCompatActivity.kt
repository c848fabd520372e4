package androidx.appcompat.app

import android.app.ActionBar
import android.app.Activity
import androidx.appcompat.widget.Toolbar

/**
 * Stand-in for AppCompat's AppCompatActivity (AppCompat is served by no registry here):
 * the support action bar is the framework's own, set from the toolbar.
 */
open class AppCompatActivity : Activity() {

    fun setSupportActionBar(toolbar: Toolbar?) {
        setActionBar(toolbar)
    }

    /**
     * The stub returns the framework ActionBar, whereas AppCompat returns
     * androidx.appcompat.app.ActionBar.
     */
    val supportActionBar: ActionBar?
        get() = actionBar
}
