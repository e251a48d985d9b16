/*
 * What the chat page and the inbox endpoint report to the app. The page posts JSON strings through
 * the JavaScript bridge: {"type":"inbox","unread":n,"notice":{...}} or {"type":"logout"}. A notice
 * names its chat as {"recipient","roomId","peerId"}, checked by ChatTarget.create. parse and
 * parseNotice return null rather than throwing on input they cannot read.
 */
package com.lorbero.suishigang

import org.json.JSONObject

sealed class PageMessage {
    /** The unread count, and the newest message when there is one. */
    data class Inbox(val unread: Int, val notice: Notice?) : PageMessage()

    object Logout : PageMessage()

    /** The newest message: its title and text and the chat it belongs to. */
    data class Notice(val title: String, val text: String, val target: ChatTarget)

    companion object {
        fun parse(message: String): PageMessage? = runCatching {
            val json = JSONObject(message)
            when (json.getString("type")) {
                "inbox" -> Inbox(json.getInt("unread"), json.optJSONObject("notice")?.let(::parseNotice))
                "logout" -> Logout
                else -> null
            }
        }.getOrNull()

        fun parseNotice(notice: JSONObject): Notice? {
            val target = notice.optJSONObject("target") ?: return null
            return ChatTarget.create(
                target.optString("recipient"),
                target.optString("roomId"),
                target.optString("peerId"),
            )?.let { Notice(notice.optString("title"), notice.optString("text"), it) }
        }
    }
}
