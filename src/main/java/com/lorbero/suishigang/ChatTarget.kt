/*
 * Describes which chat the app should open and renders it three ways: as a web page URL with the
 * target in the fragment, as a custom-scheme deep link, and as a JavaScript snippet that
 * dispatches a page event. fromIntent and create are the only validating entry points, and both
 * return null rather than throwing on bad input.
 */
package com.lorbero.suishigang

import android.content.Intent
import android.net.Uri
import org.json.JSONObject

data class ChatTarget(
    val recipient: String,
    val roomId: String?,
    val peerId: String?,
) {
    fun pageUrl(): String {
        // Pairs whose value is null are dropped, so a recipient-only target gives just
        // "im-recipient=…" with no trailing "&".
        val fragment = listOfNotNull(
            "im-recipient" to recipient,
            roomId?.let { "im-room" to it },
            peerId?.let { "im-peer" to it },
        ).joinToString("&") { (name, value) -> "$name=${Uri.encode(value)}" }
        return "$ORIGIN/im#$fragment"
    }

    /**
     * fromIntent reads back the scheme, authority, path and query names written here.
     */
    fun deepLink(): Uri = Uri.Builder()
        .scheme("suishigang")
        .authority("im")
        .appendPath("open")
        .appendQueryParameter("recipient", recipient)
        .apply {
            roomId?.let { appendQueryParameter("roomId", it) }
            peerId?.let { appendQueryParameter("peerId", it) }
        }
        .build()

    fun openEvent(): String {
        val detail = JSONObject()
            .put("recipient", recipient)
            .put("roomId", roomId)
            .put("peerId", peerId)
        // The detail object is serialized and then quoted as a JS string literal, so listeners
        // receive a JSON string rather than an object; null room or peer keys are left out by
        // JSONObject.put.
        return "window.dispatchEvent(new CustomEvent('suishigang-open-chat',{detail:${JSONObject.quote(detail.toString())}}))"
    }

    companion object {
        fun fromIntent(intent: Intent): ChatTarget? {
            val data = intent.data ?: return null
            if (intent.action != Intent.ACTION_VIEW || data.scheme != "suishigang" ||
                data.authority != "im" || data.path != "/open"
            ) return null
            return create(
                data.getQueryParameter("recipient"),
                data.getQueryParameter("roomId"),
                data.getQueryParameter("peerId"),
            )
        }

        // A target names either a room or a peer, never both.
        fun create(recipient: String?, room: String?, peer: String?): ChatTarget? {
            // Blank room or peer values count as absent, so create("u1", " ", "p2") gives a
            // peer-only target, while create("u1", "r1", "p2") returns null.
            if (!isValidId(recipient ?: return null)) return null
            val roomId = room?.takeIf { it.isNotBlank() }
            val peerId = peer?.takeIf { it.isNotBlank() }
            if (roomId != null && !isValidId(roomId) || peerId != null && !isValidId(peerId) ||
                roomId != null && peerId != null
            ) return null
            return ChatTarget(recipient, roomId, peerId)
        }

        /**
         * Bounds the length to 1–128 and rejects control characters, so an id cannot carry line
         * breaks into URLs or scripts.
         */
        private fun isValidId(value: String) =
            value.length in 1..128 && value.none(Char::isISOControl)
    }
}
