package com.valvirix.sactin.Common

import android.content.Context
import android.widget.Toast

import okhttp3.ResponseBody

import org.json.JSONObject

/**
 * Turns server error responses into text for the user.
 */
object ErrorUtils {

    /**
     * The "message" (or "msg") of a JSON error body, else the body text; "No data" when there is
     * no body.
     */
    fun getErrorBodyMessage(body: ResponseBody?): String {
        val text = try {
            body?.string()
        } catch (e: Exception) {
            null
        }
        if (text.isNullOrBlank()) return "No data"
        return try {
            val json = JSONObject(text)
            json.optString("message", json.optString("msg", text))
        } catch (e: Exception) {
            text
        }
    }

    /** Shows the HTTP code and message, e.g. "Error 500: Server down". */
    fun showServerError(context: Context, code: Int, message: String?) {
        Toast.makeText(context, "Error $code: ${message ?: ""}", Toast.LENGTH_LONG).show()
    }
}
