/*
 * Fetches the latest version info over HTTP on an IO coroutine and parses the JSON reply into an
 * Update. The base URL comes from the api.url system property, read once when the service is
 * constructed.
 */
package com.caldedor.touch

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class AppApiService {

    private val baseUrl = System.getProperty("api.url", "http://app.example/")

    /**
     * 获取最新版本
     */
    fun templateAsync(): Deferred<Update> = CoroutineScope(Dispatchers.IO).async {
        val connection = URL(baseUrl + "api/version").openConnection() as HttpURLConnection
        try {
            // A status of 400 or more makes inputStream throw, and a missing or mistyped key makes
            // a JSONObject getter throw. Either failure is kept in the Deferred and rethrown on
            // await.
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            Update(json.getInt("apkSize"), json.getString("down_apkPath"), json.getInt("versionCode"),
                    json.getString("versionName"), json.getString("verupContent"), json.getInt("code"), json.getString("msg"))
        } finally {
            connection.disconnect()
        }
    }
}
