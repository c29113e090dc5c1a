/*
 * A dialog for typing one message and sending it at once through the activity's MainViewModel.
 * onCreateDialog inflates the content view and wraps it in an AlertDialog, and onCreateView
 * returns that same view, so every view lookup in the fragment reaches the dialog's fields.
 * onViewCreated sets the character counter and adds a text watcher that keeps the counter and the
 * send button in step with the text. onStart fetches the send button and sets its first state;
 * until then the stored button is null, and updateButton then does nothing.
 */
package com.weltenex.mpscl.ui.fragment

import android.app.Dialog
import android.arch.lifecycle.ViewModelProviders
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.weltenex.mpscl.R
import com.weltenex.mpscl.util.CountUpdater
import com.weltenex.mpscl.viewmodel.MainViewModel

class QuickMessageDialogFragment : AppCompatDialogFragment() {
    /**
     * Content view built in onCreateDialog and handed back from onCreateView.
     */
    private var customView: View? = null
    private var positiveButton: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No parent is passed because the AlertDialog attaches the view itself through setView.
        customView = LayoutInflater.from(context).inflate(R.layout.fragment_dialog_quick_message, null)
        val mainViewModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
        return AlertDialog.Builder(context!!)
                .setTitle(getString(R.string.dialogtitle_quickmessage_send))
                .setPositiveButton(getString(R.string.positivebuttondialog_quickmessage_send), { _, _ ->
                    mainViewModel.sendMessage(view!!.findViewById<TextInputEditText>(R.id.quickMessageBody).text.toString())
                })
                .setNegativeButton(getString(R.string.negativebuttondialog_quickmessage_cancel), null)
                .setView(customView)
                .create()
    }

    /**
     * Returning the dialog's content view makes it the fragment's view, so onViewCreated runs on
     * it and view lookups work.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

    override fun onStart() {
        super.onStart()
        // The dialog's buttons exist only once super.onStart has shown it. The button follows
        // the text already typed; the text watcher updates it on each edit.
        positiveButton = (dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)
        updateButton(positiveButton, view!!.findViewById<TextInputEditText>(R.id.quickMessageBody).length())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val maxLength = resources.getInteger(R.integer.maxMessageLength)
        val counter = view.findViewById<TextView>(R.id.quickMessageCounter)
        // The counter is filled once for the starting text, as the watcher only reacts to later
        // edits.
        CountUpdater.updateCounter(counter, maxLength, view.findViewById<TextInputEditText>(R.id.quickMessageBody).length())
        view.findViewById<TextInputEditText>(R.id.quickMessageBody).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val counterView = this@QuickMessageDialogFragment.view!!.findViewById<TextView>(R.id.quickMessageCounter)
                CountUpdater.updateCounter(counterView, maxLength, s?.length ?: 0)
                // Edits made before onStart only update the counter, as the button is still null.
                updateButton(positiveButton, s?.length ?: 0)
            }
        })
    }

    private fun updateButton(button: Button?, length: Int) {
        // Sending is allowed only with text: length 0 disables the button and length 1 enables it.
        button?.isEnabled = length > 0
    }
}
