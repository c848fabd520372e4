/*
 * Callback interface that receives one tag string per call.
 */
package com.caldedor.touch

interface WebViewJavaScriptFunction {
    fun onJsFunctionCalled(tag: String)
}
