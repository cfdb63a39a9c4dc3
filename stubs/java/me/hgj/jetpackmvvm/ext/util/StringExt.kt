// Stand-in for JetpackMvvm's me.hgj.jetpackmvvm.ext.util.toJson (library not available here): Gson serialisation.
package me.hgj.jetpackmvvm.ext.util

import com.google.gson.Gson

fun Any?.toJson(): String = Gson().toJson(this)
