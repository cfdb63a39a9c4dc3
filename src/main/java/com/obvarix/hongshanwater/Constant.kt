/*
 * Holds the fixed login address; webUrl returns that same constant on every read.
 */
package com.obvarix.hongshanwater

class Constant {
    companion object {
      const val url = "https://203.0.113.10:8132/login"
         val webUrl get() = url
    }
}
