/*
 * Carries a numeric result code along with an ordinary exception message.
 */
package com.ralreza.prototype.exception

class ApiException(val code: Int, msg: String?) : Exception(msg)
