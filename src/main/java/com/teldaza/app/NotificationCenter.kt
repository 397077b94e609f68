/*
 * Holds one shared, lazily created instance with at most one callback; posting passes a payload to
 * it, and all access is synchronized.
 */
package com.teldaza.app

class NotificationCenter private constructor() {

    companion object {
        private var instance: NotificationCenter? = null

        @Synchronized
        fun defaultCenter(): NotificationCenter? {
            if (instance == null)
                instance = NotificationCenter()
            return instance
        }
    }

    var r: ((Any) -> Unit)? = null

    @Synchronized
    fun addFunctionForNotification(r: (Any) -> Unit) {
        // Registering replaces any earlier callback rather than adding another.
        this.r = r
    }

    @Synchronized
    fun removeFunctionForNotification() {
        r = null
    }

    @Synchronized
    fun postNotification(any: Any) {
        r?.invoke(any)
    }
}
