// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.ext.download.OnDownLoadListener (library not available here).
package me.hgj.jetpackmvvm.ext.download

interface OnDownLoadListener {
    fun onDownLoadPrepare(key: String)
    fun onDownLoadError(key: String, throwable: Throwable)
    fun onDownLoadSuccess(key: String, path: String, size: Long)
    fun onUpdate(key: String, progress: Int, read: Long, count: Long, done: Boolean)
}
