/*
 * Shows a confirm dialog for a new version. On confirm it queues the APK with FileDownloadManager
 * and registers a receiver that waits for that download's completion broadcast. It then opens the
 * downloaded file with an install intent.
 */
package com.caldedor.touch

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class DownloadManager {

    /**
     * 显示更新对话框，确认后下载安装包，下载完成后打开安装器
     */
    fun showDownDialog(context: Context, apkPath: String, content: String?) {
        AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(content)
                .setNegativeButton("取消") { dialog, which -> dialog.dismiss() }
                .setPositiveButton("更新") { dialog, which ->
                    val id = FileDownloadManager.downloadBySystem(context, apkPath, null, APK_TYPE)
                    context.registerReceiver(object : BroadcastReceiver() {
                        override fun onReceive(c: Context, intent: Intent) {
                            // Broadcasts for other downloads are ignored and leave the receiver
                            // registered. A broadcast without the extra reads as -1.
                            if (intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                            // Unregistering on the first matching broadcast means the installer is
                            // started only once.
                            context.unregisterReceiver(this)
                            val system = context.getSystemService(Context.DOWNLOAD_SERVICE) as android.app.DownloadManager
                            val install = Intent(Intent.ACTION_VIEW)
                            install.setDataAndType(system.getUriForDownloadedFile(id), APK_TYPE)
                            // Read permission lets the installer open the download's content URI.
                            // NEW_TASK allows starting from a context that is not an activity.
                            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(install)
                        }
                    }, IntentFilter(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE))
                }
                .create()
                .show()
    }

    companion object {
        const val APK_TYPE = "application/vnd.android.package-archive"
    }
}
