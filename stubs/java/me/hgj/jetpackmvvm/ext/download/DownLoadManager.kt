// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.ext.download.DownLoadManager (library not available here): an OkHttp
// GET of the url saved to savePath/saveName on the IO dispatcher, reporting progress, success or error.
package me.hgj.jetpackmvvm.ext.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

object DownLoadManager {
    private val client by lazy { OkHttpClient() }

    /** An existing file is kept and reported as done unless [reDownload] is set. */
    suspend fun downLoad(
        tag: String, url: String, savePath: String, saveName: String,
        reDownload: Boolean, loadListener: OnDownLoadListener
    ) = withContext(Dispatchers.IO) {
        val file = File(savePath, saveName)
        loadListener.onDownLoadPrepare(tag)
        if (!reDownload && file.isFile) {
            loadListener.onDownLoadSuccess(tag, file.path, file.length())
            return@withContext
        }
        try {
            client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body()
                if (!response.isSuccessful || body == null) {
                    loadListener.onDownLoadError(tag, Throwable("HTTP ${response.code()} ${response.message()}"))
                    return@withContext
                }
                file.parentFile?.mkdirs()
                val total = body.contentLength()
                var read = 0L
                body.byteStream().use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            output.write(buffer, 0, n)
                            read += n
                            val progress = if (total > 0) (read * 100 / total).toInt() else 0
                            loadListener.onUpdate(tag, progress, read, total, read == total)
                        }
                    }
                }
                loadListener.onDownLoadSuccess(tag, file.path, read)
            }
        } catch (e: Exception) {
            file.delete()
            loadListener.onDownLoadError(tag, e)
        }
    }
}
