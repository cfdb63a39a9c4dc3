/*
 * Posts a result as a pair of target id and payload through an UnPeekLiveData for observers of
 * eventLiveData.
 */
package com.github.dalsavia.fastjetpack.event

import com.kunminx.architecture.ui.callback.UnPeekLiveData
import me.hgj.jetpackmvvm.base.viewmodel.BaseViewModel

class BackPageParamsEvent : BaseViewModel() {
    val eventLiveData = UnPeekLiveData<BackPageParams>()

    fun onResult(targetId:String,data:Any){
        eventLiveData.value = BackPageParams(targetId, data)
    }

    data class BackPageParams(val target:String,val data:Any)

}
