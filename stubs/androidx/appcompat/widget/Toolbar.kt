package androidx.appcompat.widget

import android.content.Context
import android.util.AttributeSet

/**
 * Stand-in for AppCompat's Toolbar (AppCompat is served by no registry here): the framework's Toolbar.
 */
class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs)
