/*
 * Keeps one process-wide Volley request queue behind a double-checked singleton, so every caller
 * shares the same queue. Only the context from the first getInstance call is kept. The queue is
 * built from that context's application context on the first enqueue.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

class RequestQueueHolder(context: Context) {
    companion object {
        @Volatile
        private var instance: RequestQueueHolder? = null

        fun getInstance(context: Context): RequestQueueHolder {
            return instance ?: synchronized(this) {
                instance ?: RequestQueueHolder(context).also { instance = it }
            }
        }
    }

    // Initialize requestQueue lazily, using the application context
    private val requestQueue: RequestQueue by lazy {
        Volley.newRequestQueue(context.applicationContext)
    }

    // Function to enqueue a request to the queue
    fun <T> enqueue(req: Request<T>) {
        requestQueue.add(req)
    }
}
