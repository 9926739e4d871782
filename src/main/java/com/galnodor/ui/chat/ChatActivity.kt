/*
 * Shows and sends the messages of the current ride's chat with its driver, stored through Parse.
 * onCreate builds the list and, only if the session holds a chat id, makes a pointer to that chat
 * row and loads its messages. send saves a new message against the same pointer. Both paths append
 * to one adapter and then scroll to its last item.
 */
package com.galnodor.ui.chat

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.MobAppsApplication
import com.galnodor.adapter.ChatMessageAdapter
import com.galnodor.core.ChatModels.ChatMessage
import com.galnodor.models.Driver
import com.galnodor.passageiro.debug.R
import com.parse.ParseObject
import com.parse.ParseQuery
import java.util.Date

/**
 * The ride's chat with its driver. Storage: the session's chat id names the ride's "Chat" row
 * (the ride's `ParseKeys.CHAT` pointer); each message is a "Mensagem" row with "chat" (pointer to
 * that row), "texto" and "remetente" ("passageiro" for the passenger, "motorista" for the driver),
 * ordered by createdAt.
 */
class ChatActivity : AppCompatActivity() {

    /**
     * Handed to the adapter; scrollToEnd uses its size as the message count, so it relies on the
     * adapter adding into this same list.
     */
    private val messages = ArrayList<ChatMessage>()
    private lateinit var adapter: ChatMessageAdapter
    private lateinit var input: EditText
    private lateinit var list: RecyclerView
    /**
     * Stays null when the session has no chat id; then nothing loads and send returns at once.
     */
    private var chat: ParseObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        findViewById<TextView>(R.id.chatDriverName).text = intent.getStringExtra(EXTRA_DRIVER_NAME)
        adapter = ChatMessageAdapter(messages)
        list = findViewById(R.id.chatMessages)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        input = findViewById(R.id.chatInput)
        findViewById<ImageButton>(R.id.chatSend).setOnClickListener { send() }

        val chatId = (application as MobAppsApplication).session.chatId
        if (chatId != null) {
            // A pointer holding only the objectId, with no fetch; that is enough for the query
            // filter and for the new message's chat field.
            chat = ParseObject.createWithoutData(CHAT_CLASS, chatId)
            loadMessages()
        }
    }

    private fun loadMessages() {
        ParseQuery.getQuery<ParseObject>(MESSAGE_CLASS)
            .whereEqualTo(KEY_CHAT, chat)
            .orderByDescending("createdAt")
            .findInBackground { rows, e ->
                if (e != null || rows == null) return@findInBackground
                // Rows come newest first, so under Parse's default result limit the newest
                // messages are the ones kept; reversing adds them oldest first. A row counts as
                // the passenger's only when remetente is exactly passageiro.
                rows.reversed().forEach { row ->
                    adapter.addMessage(
                        ChatMessage(row.getString(KEY_TEXT) ?: "", row.createdAt ?: Date(), row.getString(KEY_SENDER) == SENDER_PASSENGER)
                    )
                }
                scrollToEnd()
            }
    }

    private fun send() {
        val text = input.text.toString().trim()
        // The local copy lets the nullable property smart-cast to non-null for both the check and
        // the save.
        val chat = chat
        if (text.isEmpty() || chat == null) return
        val row = ParseObject(MESSAGE_CLASS).apply {
            put(KEY_CHAT, chat)
            put(KEY_TEXT, text)
            put(KEY_SENDER, SENDER_PASSENGER)
        }
        row.saveInBackground { e ->
            if (e == null) {
                // Cleared only after the save succeeds, so on failure the typed text stays for
                // another try; createdAt is the server's time after saving, with the device clock
                // as fallback.
                input.setText("")
                adapter.addMessage(ChatMessage(text, row.createdAt ?: Date(), true))
                scrollToEnd()
            } else {
                Toast.makeText(this, R.string.ride_chat_send_failed, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun scrollToEnd() {
        // Guarded because an empty list would ask for position -1.
        if (messages.isNotEmpty()) list.scrollToPosition(messages.size - 1)
    }

    companion object {
        private const val EXTRA_DRIVER_NAME = "driverName"
        private const val CHAT_CLASS = "Chat"
        private const val MESSAGE_CLASS = "Mensagem"
        private const val KEY_CHAT = "chat"
        private const val KEY_TEXT = "texto"
        private const val KEY_SENDER = "remetente"
        private const val SENDER_PASSENGER = "passageiro"

        /**
         * A driver with no name puts a null extra, and the header then shows no text.
         */
        fun newIntent(context: Context, driver: Driver): Intent =
            Intent(context, ChatActivity::class.java).putExtra(EXTRA_DRIVER_NAME, driver.name)
    }
}
