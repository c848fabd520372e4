package com.caldedor.touch

/**
 * Value holder; data class gives equals, hashCode, copy and componentN from all seven fields.
 */
data class Update(val apkSize: Int, val down_apkPath: String, val versionCode: Int, val versionName: String, val verupContent: String,val code:Int,val msg:String)
