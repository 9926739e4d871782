/*
 * Shows chat messages in a RecyclerView and styles each row as a sent or received bubble. It sets
 * alignment, margins, background and text color on each bind, and formats the time as hours,
 * minutes and seconds. The adapter holds a reference to the caller's list, and addMessage appends
 * to it and then refreshes every row. A single lastPosition counter, shared across binds, controls
 * which rows fade in, so only rows past the furthest one seen so far are animated.
 */
package com.galnodor.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.galnodor.R.id as ViewIds
import com.galnodor.core.ChatModels.ChatMessage
import com.galnodor.passageiro.debug.R
import java.text.SimpleDateFormat
import java.util.Locale

class ChatMessageAdapter(private val messages: ArrayList<ChatMessage>) : RecyclerView.Adapter<ChatMessageAdapter.ChatViewHolder>() {

    /**
     * Starts at 0 and only grows, so position 0 is never faded in.
     */
    private var lastPosition: Int = 0

    private val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    inner class ChatViewHolder(val view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {

        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.chat_message_item, parent, false)

        return ChatViewHolder(view)

    }


    // Fades in items beyond the furthest position animated so far
    private fun animateItem(view: View, position: Int, context: Context) {
        // For example, binding rows 0, 1 and 2 and then scrolling back to 1 gives no animation,
        // because 1 is not greater than 2.
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            view.startAnimation(animation)
            lastPosition = position
        }
    }

    fun addMessage(chatMessage: ChatMessage) {
        messages.add(chatMessage)
        // Rebinds every row rather than only the new one, so each visible row runs through
        // onBindViewHolder again.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {

        val relativeChat: RelativeLayout = holder.view.findViewById(ViewIds.messageContainer)

        val params = relativeChat.layoutParams as RelativeLayout.LayoutParams

        // Received messages keep black text; only sent ones get the themed color.
        var color = Color.BLACK

        if (messages[position].isSent) {
            relativeChat.setBackgroundResource(R.drawable.shape_sent_message)
            // Passing 0 clears the opposite rule left by a recycled view; with both left and right
            // alignment set, the bubble would stretch across the row.
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            // The 300-pixel left margin pushes sent bubbles to the right side; received rows
            // mirror it on the right.
            params.setMargins(300, 8, 16, 8)
            color = ContextCompat.getColor(holder.view.context, R.color.primaryTextColor)
        } else {
            relativeChat.setBackgroundResource(R.drawable.shape_received_message)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            params.setMargins(16, 8, 300, 8)
        }

        val messageText = holder.view.findViewById<TextView>(ViewIds.messageTextView)
        messageText.text = messages[position].text

        val timeText = holder.view.findViewById<TextView>(ViewIds.messageTimeTextView)
        timeText.text = formatter.format(messages[position].time)

        messageText.setTextColor(color)
        timeText.setTextColor(color)

        animateItem(holder.view, position, holder.view.context)

    }

    override fun getItemCount(): Int = messages.size
}
