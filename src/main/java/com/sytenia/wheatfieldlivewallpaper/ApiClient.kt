/*
 * Posts two form requests to a server whose base address comes from AppSettings, and sends both
 * through the shared Volley queue in RequestQueueHolder. sendDirectives stores the server's reply
 * through AppSettings.saveDirectives. sendInstall sends its request and ignores any answer. Both
 * calls run asynchronously and return at once.
 */
package com.sytenia.wheatfieldlivewallpaper

import android.content.Context
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import org.json.JSONObject

class ApiClient(private val context: Context) {

    /**
     * The fallback is used only when the saved server address is null. The script names are
     * appended directly, so the base must end in a slash.
     */
    private val baseUrl = AppSettings.getInstance(context).serverAddress ?: "http://203.0.113.10/commands/"
    private val directivesUrl = "${baseUrl}directives.php"
    private val installsUrl = "${baseUrl}installs.php"

    fun sendDirectives() {
        val params = hashMapOf(
            "dbName" to "unified",
        )

        val directivesRequest = object : StringRequest(
            Method.POST,
            directivesUrl,
            Response.Listener<String> { response ->
                try {
                    val jObject = JSONObject(response)
                    // Directives are saved only when "error" is false. A reply that is not JSON,
                    // or that lacks "error" or "message", throws into the catch below and leaves
                    // the stored directives unchanged.
                    if(!jObject.getBoolean("error")){
                        AppSettings.getInstance(context).saveDirectives(jObject.getJSONObject("message").toString())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            LogErrorListener
        ) {
            // Overriding getParams makes Volley send this map as the form-encoded POST body.
            override fun getParams(): Map<String, String> = params
        }

        RequestQueueHolder.getInstance(context).enqueue(directivesRequest)
    }

    fun sendInstall() {

        val params = hashMapOf(
            "dbName" to "installs",
            "table" to context.getString(R.string.personal),
        )

        val installsRequest = object : StringRequest(
            Method.POST,
            installsUrl,
            NoOpResponseListener,
            NoOpErrorListener
        ) {
            override fun getParams(): Map<String, String> = params
        }

        RequestQueueHolder.getInstance(context).enqueue(installsRequest)
    }

    private object NoOpResponseListener : Response.Listener<String> {
        override fun onResponse(response: String) {
        }
    }

    private object NoOpErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
         }
    }

    private object LogErrorListener : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            println("Response: $error")
        }
    }
}
