/*
 * Sends a request to a path under the base URL read from resources and parses the reply as a
 * HongBaoProto.Response on its own thread. The caller gets a Cancelable back right away, and the
 * result later comes through NetCallback on that worker thread, not the main thread. Cancelling
 * only stops the callback from running once the read has finished.
 */
package com.ralreza.prototype.network

import android.content.Context
import com.ralreza.prototype.R
import com.ralreza.prototype.data.proto.HongBaoProto
import java.net.URL

interface Cancelable { fun cancel() }

interface NetCallback {
    fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?)
    fun onFailure(e: Exception?)
}

class NetModel(context: Context) {

    private val baseUrl = context.getString(R.string.base_url)

    /**
     * The body is always written, and an empty array is sent when it is null, so every call writes
     * an output stream. The thread starts before it is returned.
     */
    fun request(path: String, body: ByteArray?, callback: NetCallback): Cancelable = object : Thread(), Cancelable {
        override fun cancel() = interrupt()

        override fun run() {
            try {
                val response = URL(baseUrl + path).openConnection().run {
                    doOutput = true
                    outputStream.use { it.write(body ?: byteArrayOf()) }
                    inputStream.use { HongBaoProto.Response.parseFrom(it) }
                }
                // The interrupt flag is checked only after the reply has been parsed, so cancel()
                // does not stop the I/O already under way. cacheKey is always null here.
                if (!isInterrupted) callback.onSuccess(response.code, response.msg, response.data.toByteArray(), null)
            } catch (e: Exception) {
                if (!isInterrupted) callback.onFailure(e)
            }
        }
    }.apply { start() }
}
