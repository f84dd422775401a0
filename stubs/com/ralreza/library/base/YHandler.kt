// Stand-in for the maker's library: a Handler on the main looper.
package com.ralreza.library.base

import android.os.Handler
import android.os.Looper
import android.os.Message

class YHandler : Handler(Looper.getMainLooper()) {

    interface Callback { fun handleMessage(msg: Message) }

    private var callback: Callback? = null

    fun register(callback: Callback) { this.callback = callback }

    fun unregister() {
        callback = null
        removeCallbacksAndMessages(null)
    }

    fun send(what: Int, obj: Any?) { sendMessage(obtainMessage(what, obj)) }

    override fun handleMessage(msg: Message) { callback?.handleMessage(msg) }
}
