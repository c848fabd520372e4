/*
 * Base activity whose onCreate sets the subclass's layout and then calls initData, and whose
 * main-thread coroutine scope is cancelled in onDestroy.
 */
package com.caldedor

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

abstract class BaseActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    abstract fun getLayoutById(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutById())
        // Runs after setContentView, so views from the layout can be found here.
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        cancel()
    }
}
