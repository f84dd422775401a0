/*
 * Contract every presenter implements: attach and detach a view, and handle YHandler messages.
 */
package com.ralreza.prototype

import com.ralreza.library.base.YHandler

interface BasePresenter<T> : YHandler.Callback {//通用MVP CORE抽象接口 并实现消息回调
    fun attach(view: T)
    fun detach()
}
