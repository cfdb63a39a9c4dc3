// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.ext.download.DownloadResultState (library not available here).
package me.hgj.jetpackmvvm.ext.download

sealed class DownloadResultState {
    object Pending : DownloadResultState()
    data class Progress(val soFarBytes: Long, val totalBytes: Long, val progress: Int) : DownloadResultState()
    data class Success(val filePath: String, val totalBytes: Long) : DownloadResultState()
    data class Error(val errorMsg: String) : DownloadResultState()
}
