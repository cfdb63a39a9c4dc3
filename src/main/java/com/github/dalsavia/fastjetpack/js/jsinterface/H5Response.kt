/*
 * Generic reply envelope: code defaults to 200, msg to "success", data to null.
 */
package com.github.dalsavia.fastjetpack.js.jsinterface

data class H5Response<T>(
    var code: Int = 200,
    var msg: String = "success",
    var data: T? = null,
)
