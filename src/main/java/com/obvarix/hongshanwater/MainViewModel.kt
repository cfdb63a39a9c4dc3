/*
 * Starts file downloads in the view model's coroutine scope and publishes each download's state
 * into one shared LiveData that observers watch.
 */
package com.obvarix.hongshanwater

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.github.dalsavia.fastjetpack.app.base.BaseAppViewModel
import kotlinx.coroutines.launch
import me.hgj.jetpackmvvm.ext.download.DownLoadManager
import me.hgj.jetpackmvvm.ext.download.DownloadResultState
import me.hgj.jetpackmvvm.ext.download.downLoadExt

class MainViewModel : BaseAppViewModel() {

    //下载数据
    var downloadData = MutableLiveData<DownloadResultState>()

    /**
     * 下载文件
     */
    fun downloadFile(url: String, path: String, tag : String,fileName: String) {
        // Because viewModelScope is used, the coroutine is cancelled when the view model is
        // cleared.
        viewModelScope.launch {
            downLoadExt(downloadData).run {
                // The object that downLoadExt builds from downloadData is passed as the last
                // argument, so downLoad reports through it.
                DownLoadManager.downLoad(tag,url,path,fileName,false,this)
            }
        }
    }


}
