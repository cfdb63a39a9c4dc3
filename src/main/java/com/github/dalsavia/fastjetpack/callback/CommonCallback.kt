/*
 * A one-method generic listener that receives a single value of type T.
 */
package com.github.dalsavia.fastjetpack.callback

interface CommonCallback<T> {

    fun onCall(value: T)

}
