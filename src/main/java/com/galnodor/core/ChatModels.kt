package com.galnodor.core

import com.galnodor.data.SessionManager
import com.galnodor.models.Driver
import java.util.Date

/** The chat of the current ride: its id, the driver and the messages. */
object ChatModels {

    var driver: Driver? = null
    var chatId: String? = null
    val messages = ArrayList<ChatMessage>()

    /** A chat message: its text, when it was sent, and whether the passenger sent it. */
    data class ChatMessage(val text: String?, val time: Date, val isSent: Boolean)

    /**
     * Takes the chat id and the driver saved in the session. A different chat id drops the
     * messages of the previous chat; a session without a driver keeps the current one.
     */
    fun loadFrom(session: SessionManager) {
        val id = session.chatId
        if (id != chatId) messages.clear()
        chatId = id
        session.driver?.let { driver = it }
    }
}
