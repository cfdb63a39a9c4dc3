// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.ext.download.downLoadExt (library not available here): a download
// listener posting each step to the given live data.
package me.hgj.jetpackmvvm.ext.download

import androidx.lifecycle.MutableLiveData

fun downLoadExt(downloadResultState: MutableLiveData<DownloadResultState>) = object : OnDownLoadListener {
    override fun onDownLoadPrepare(key: String) {
        downloadResultState.postValue(DownloadResultState.Pending)
    }

    override fun onDownLoadError(key: String, throwable: Throwable) {
        downloadResultState.postValue(DownloadResultState.Error(throwable.message ?: "download failed"))
    }

    override fun onDownLoadSuccess(key: String, path: String, size: Long) {
        downloadResultState.postValue(DownloadResultState.Success(path, size))
    }

    override fun onUpdate(key: String, progress: Int, read: Long, count: Long, done: Boolean) {
        downloadResultState.postValue(DownloadResultState.Progress(read, count, progress))
    }
}
