/*
 * Lets the user create or edit a Message with a title and a text. On Save, it writes the field
 * values into that Message and passes it to the activity-scoped MainViewModel's addMessage. The
 * factory methods pack the dialog title, message title, text and id into the arguments.
 * onCreateDialog rebuilds the Message from them and gives a MessageDialogViewModel the other
 * stored messages for the repeated-title check. Save is enabled only while both fields are
 * non-empty and the title is not flagged as repeated; the view model's observer and the text
 * watcher keep it current. The layout inflated in onCreateDialog is returned from onCreateView, so
 * getView() finds the fields.
 */
package com.weltenex.mpscl.ui.fragment

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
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
import com.weltenex.turnotronikcl.model.Message
import com.weltenex.turnotronikcl.viewmodel.CustomMessagesDialogViewModelFactory
import com.weltenex.turnotronikcl.viewmodel.MessageDialogViewModel

class MessageDialogFragment: AppCompatDialogFragment() {

    private lateinit var viewModel: MessageDialogViewModel
    /**
     * Null until onStart, so the ?. updates made earlier change nothing.
     */
    private var positiveButton: Button? = null

    private lateinit var customView: View

    companion object Factory{

        /**
         * The localized new-message title doubles as the mode marker; onCreateDialog compares it
         * with the edit title to tell the modes apart.
         */
        fun creatingInstance(context: Context?): MessageDialogFragment{

            val bundle = bundle( context?.getString(R.string.title_dialog_newmessage), Message())

            val messageDialog = MessageDialogFragment()
            messageDialog.arguments=bundle

            return messageDialog
        }

        fun editingInstance(context: Context?, message: Message): MessageDialogFragment{

            val bundle = bundle( context?.getString(R.string.title_dialog_editmessage), message)

            val messageDialog = MessageDialogFragment()
            messageDialog.arguments=bundle

            return messageDialog
        }

        /**
         * Throws on a null message; both callers pass one. kind is null when context is null.
         */
        private fun bundle(kind: String?, message: Message?): Bundle{

            val bundle = Bundle()
            bundle.putString("kind_key", kind)
            bundle.putString("title_key", message?.title)
            bundle.putString("text_key", message?.text)
            bundle.putInt("id_key", message!!.id)

            return bundle

        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {


        // A missing id falls back to 1. Whatever id was packed is kept, so an edited message is
        // saved with its original id.
        val messageId = arguments!!.getInt("id_key", 1)
        val messageTitle = arguments!!.getString("title_key", "")
        val messageText = arguments!!.getString("text_key", "")

        val message = Message(messageId, messageTitle, messageText)


        val mainViewModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)

        // Copy of the stored messages; when editing, the edited message is left out for the title check
        val otherMessages = mainViewModel.messages.value!!.toMutableList()
        val itemToDelete: Message?
        if(arguments?.getString("kind_key", "") == getString(R.string.title_dialog_editmessage)) {
            // The edited message is matched by title, not id, and only the first match is removed.
            // Example: editing "A" among [A, B] leaves [B], so keeping "A" is allowed but typing
            // "B" is flagged.
            itemToDelete = otherMessages.firstOrNull{ it.title == message.title }
            itemToDelete?.let { otherMessages.remove(itemToDelete) }
        }

        // The factory is used only when this fragment has no MessageDialogViewModel yet; after
        // recreation the existing one keeps its original list.
        viewModel = ViewModelProviders.of(this, CustomMessagesDialogViewModelFactory(otherMessages))
                .get(MessageDialogViewModel::class.java)

        customView = LayoutInflater.from(context).inflate(R.layout.fragment_message_dialog, null)

        viewModel.isTitleUnique().observe(this, Observer<Boolean> {
            isTitleUnique ->

                    positiveButton?.isEnabled = isTitleUnique!! && isMessageFilled()

                    // The observer only runs while the fragment is started, after onViewCreated,
                    // so the view exists here.
                    getView()!!.findViewById<TextInputLayout>(R.id.textInputLayoutDialogTitle).error = if(isTitleUnique)
                        null else getString(R.string.error_messagedialog_titlerepeated)

        })




        // The builder's handler saves and then dismisses; Save can only be clicked while the
        // checks above have it enabled.
        return AlertDialog.Builder(activity!!)
                .setView(customView)
                .setTitle(arguments?.getString("kind_key", ""))
                .setPositiveButton(getString(R.string.dialog_positive_button_save)) { _: DialogInterface, _: Int ->
                                                    message.text = getView()!!.findViewById<TextInputEditText>(R.id.editTextDialogText).text.toString()
                                                    // The captured message object is updated in place
                                                    // with the current field text before it goes to
                                                    // addMessage.
                                                    message.title = getView()!!.findViewById<TextInputEditText>(R.id.editTextDialogTitle).text.toString()

                                                    mainViewModel.addMessage(message)
                                                }
                .setNegativeButton(getString(R.string.buttontext_messagedialog_cancel), null)
                .create()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val maxMessageLength: Int = resources.getInteger(R.integer.maxMessageLength)

        val title = arguments?.getString("title_key", "")
        val text = arguments?.getString("text_key", "")

        view.findViewById<TextInputEditText>(R.id.editTextDialogTitle).setText(title)
        view.findViewById<TextInputEditText>(R.id.editTextDialogText).setText(text)
        view.findViewById<TextInputEditText>(R.id.editTextDialogTitle).setSelection(view.findViewById<TextInputEditText>(R.id.editTextDialogTitle).text.length)
        // Seeds the counter with the pre-filled text length, because the watcher below only reacts
        // to later edits.
        CountUpdater.updateCounter(view.findViewById<TextView>(R.id.textViewDialogCounter), maxMessageLength, view.findViewById<TextInputEditText>(R.id.editTextDialogText).text.length)

        view.findViewById<TextInputEditText>(R.id.editTextDialogTitle).addTextChangedListener(object : TextWatcher
        {
            override fun afterTextChanged(s: Editable?) {
                // Uniqueness is decided by the view model; its LiveData then drives the button and
                // the error through the observer in onCreateDialog.
                viewModel.onTitleChanged(s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        view.findViewById<TextInputEditText>(R.id.editTextDialogText).addTextChangedListener(object: TextWatcher{

            override fun afterTextChanged(s: Editable?) {

                // A null uniqueness value counts as unique here; only an explicit false blocks
                // Save.
                positiveButton?.isEnabled = isMessageFilled() && viewModel.isTitleUnique().value!=false

                // A null Editable counts as length 0.
                CountUpdater.updateCounter(view.findViewById<TextView>(R.id.textViewDialogCounter), maxMessageLength, s?.length?:0)

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Reads the current field contents on each call; whitespace counts as filled.
     */
    private fun isMessageFilled(): Boolean{

        return getView()!!.findViewById<TextInputEditText>(R.id.editTextDialogTitle).text.length>0
                && getView()!!.findViewById<TextInputEditText>(R.id.editTextDialogText).text.length>0

    }

    override fun onStart() {
        super.onStart()
        // Buttons exist only after super.onStart has shown the dialog. This first state ignores
        // uniqueness; the observer adjusts it once a value arrives.
        positiveButton = (dialog as AlertDialog).getButton(Dialog.BUTTON_POSITIVE)
        positiveButton?.isEnabled = isMessageFilled()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return customView
    }

}
