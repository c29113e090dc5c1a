/*
 * Shows a list of Message objects in a RecyclerView, each row holding a title, a text and a dots
 * button that opens a popup menu with send, edit and delete. Picking a menu item looks up the
 * message at the holder's current adapter position in messages and hands it to the matching
 * listener. Each listener is optional. Assigning messages redraws every row, and the constructor
 * list goes in through that same setter.
 */
package com.weltenex.mpscl.ui.adapter

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weltenex.mpscl.R
import com.weltenex.turnotronikcl.model.Message
import kotlinx.android.synthetic.main.item_message.view.*

class MessageAdapter
(messagesList: List<Message>,
 private val onSendMessageClickListener: OnSendMessageClickListener? = null,
 private val onEditMessageClickListener: OnEditMessageClickListener? = null,
 private val onDeleteMessageClickListener: OnDeleteMessageClickListener? = null
)
    : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    // Every assignment calls notifyDataSetChanged, even when the same list is assigned again.
    var messages: List<Message> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // This runs after the property initializer above, so the constructor list replaces the empty
    // default through the setter.
    init {
        messages = messagesList
    }

    interface OnSendMessageClickListener {
        fun onClick(message: Message)
    }

    interface OnEditMessageClickListener {
        fun onClick(message: Message)
    }

    interface OnDeleteMessageClickListener {
        fun onClick(message: Message)
    }

    // It is inner so the menu handler can read the adapter's messages.
    inner class ViewHolder(val item: View) : RecyclerView.ViewHolder(item) {

        fun bind(
            message: Message,
            onSendMessageClickListener: OnSendMessageClickListener?,
            onEditMessageClickListener: OnEditMessageClickListener?,
            onDeleteMessageClickListener: OnDeleteMessageClickListener?
        ) {
            item.textViewItemTitle.text = message.title
            item.textViewItemText.text = message.text
            // A new menu is built on each tap, and the message is resolved only when an item is
            // picked.
            item.imagebutton_message_dots.setOnClickListener {
                val menu = PopupMenu(item.context, item.imagebutton_message_dots)
                menu.menuInflater.inflate(R.menu.menu_message, menu.menu)
                menu.setOnMenuItemClickListener {
                    when (it.itemId) {
                        // A null listener makes that menu item do nothing.
                        R.id.menuitem_message_send -> onSendMessageClickListener?.onClick(messages[adapterPosition])
                        R.id.menuitem_message_edit -> onEditMessageClickListener?.onClick(messages[adapterPosition])
                        R.id.menuitem_message_delete -> onDeleteMessageClickListener?.onClick(messages[adapterPosition])
                    }
                    // Returning false reports the click as not consumed.
                    false
                }
                menu.show()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_message, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(
            messages[position],
            onSendMessageClickListener,
            onEditMessageClickListener,
            onDeleteMessageClickListener
        )
    }

    override fun getItemCount(): Int {
        // The row count follows the list last assigned to messages.
        return messages.size
    }
}
