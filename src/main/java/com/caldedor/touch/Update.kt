/*
 * Holds one update record's fields alongside a code and msg.
 */
package com.caldedor.touch

/**
 * As a data class, equality and copy cover all seven properties.
 */
data class Update(val apkSize: Int, val down_apkPath: String, val versionCode: Int, val versionName: String, val verupContent: String,val code:Int,val msg:String)
