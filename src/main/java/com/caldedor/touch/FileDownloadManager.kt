/*
 * Queues a file with the platform download service and returns the id the service assigns. The
 * file is saved under the public Downloads folder with a name guessed from the URL, the
 * disposition and the MIME type.
 */
package com.caldedor.touch

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.URLUtil

object FileDownloadManager {

    /**
     * 使用系统下载器下载到公共下载目录，返回下载id
     */
    fun downloadBySystem(context: Context, url: String, contentDisposition: String?, mimetype: String?): Long {
        val request = DownloadManager.Request(Uri.parse(url))
        request.setMimeType(mimetype)
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype))
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        return downloadManager.enqueue(request)
    }
}
