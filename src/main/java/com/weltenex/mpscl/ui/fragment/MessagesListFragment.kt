/*
 * Shows the stored messages from the activity's MainViewModel in a list and lets the user send,
 * edit, delete or add them. Row buttons call the view model directly or open
 * MessageDialogFragment, and the floating button opens a dialog for a new message. Each time the
 * observed messages list changes, its size is compared with the adapter's current count to
 * announce an addition or a deletion in a Snackbar, and only then is the adapter given the new
 * list.
 */
package com.weltenex.mpscl.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.weltenex.mpscl.R
import com.weltenex.mpscl.ui.adapter.MessageAdapter
import com.weltenex.mpscl.viewmodel.MainViewModel
import com.weltenex.turnotronikcl.model.Message

class MessagesListFragment : Fragment() {

    // Set once the user opened the "add message" dialog, so additions are announced only after that
    private var hasPressed = false
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_messages_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Getting the view model through the activity scope gives the instance shared with other
        // fragments that request MainViewModel from the same activity.
        val model = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
        // The adapter starts empty; the messages observer fills it.
        val adapter = MessageAdapter(
                ArrayList(),
                object : MessageAdapter.OnSendMessageClickListener {
                    override fun onClick(message: Message) {
                        model.sendMessage(message.text)
                    }
                },
                object : MessageAdapter.OnEditMessageClickListener {
                    override fun onClick(message: Message) {
                        MessageDialogFragment.Factory.editingInstance(context, message)
                                .show(fragmentManager, "")
                    }
                },
                object : MessageAdapter.OnDeleteMessageClickListener {
                    override fun onClick(message: Message) {
                        model.deleteMessage(message)
                    }
                }
        )
        view.findViewById<RecyclerView>(R.id.messagesList).apply {
            layoutManager = LinearLayoutManager(context)
            setAdapter(adapter)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
        // Observing with the fragment as lifecycle owner stops updates once the fragment is
        // destroyed; null lists are skipped.
        model.messages.observe(this, Observer { list ->
            if (list != null) {
                val textNoMessages = this@MessagesListFragment.view!!.findViewById<TextView>(R.id.text_view_no_messages)
                textNoMessages.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                // The adapter still holds the old list here, so its count is the previous size:
                // going from 3 to 4 items (after the add button was used) announces an addition, 3
                // to 2 a deletion, and an edit keeping 3 items announces nothing.
                if(adapter.itemCount < list.size && hasPressed) {
                    showMessage(getString(R.string.message_messageadded))
                } else if(adapter.itemCount > list.size) {
                    showMessage(getString(R.string.message_messageadeleted))
                }
                // Assigning the list must come after the comparison, or both counts would be
                // equal.
                adapter.messages = list
            }
        })
        view.findViewById<FloatingActionButton>(R.id.fabAddMessage).setOnClickListener {
            hasPressed = true
            MessageDialogFragment.Factory.creatingInstance(context).show(fragmentManager, "")
        }
    }

    private fun showMessage(text: String) {
        // Anchoring the Snackbar to the floating button's view uses it to find the parent layout
        // that shows the Snackbar.
        Snackbar.make(view!!.findViewById<FloatingActionButton>(R.id.fabAddMessage), text, Snackbar.LENGTH_LONG).show()
    }
}
