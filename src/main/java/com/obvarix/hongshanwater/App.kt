/*
 * Gives BaseApplication the fixed app id string its buglyAppid hook requests.
 */
package com.obvarix.hongshanwater

import com.github.dalsavia.fastjetpack.app.base.BaseApplication

class App :BaseApplication(){
    override fun buglyAppid(): String {
        return "BUGLY_APP_ID"
    }
}
