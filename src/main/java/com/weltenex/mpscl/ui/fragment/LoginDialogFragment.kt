/*
 * Shows a password prompt, pre-filled from its arguments, that sends the entered password to the
 * activity-scoped MainViewModel and then closes or stays open depending on the connection state
 * the view model publishes. The layout inflated in onCreateDialog is returned from onCreateView,
 * so this.view finds the fields in every callback. The Accept button is enabled only while the
 * field holds exactly R.integer.passwordLength characters. That length is checked in onStart and
 * again on each edit. Cancel and the back or home key ask the view model to close the connection.
 */
package com.weltenex.mpscl.ui.fragment

import android.app.Dialog
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.weltenex.mpscl.R
import com.weltenex.mpscl.viewmodel.MainViewModel

class LoginDialogFragment: AppCompatDialogFragment(), TextWatcher {

    /**
     * Set in onCreateDialog and read in onCreateView; DialogFragment calls onCreateDialog first,
     * so the value is there by then.
     */
    private var customView: View? = null
    /**
     * Scoped to the activity, so it is the same instance the activity sees.
     */
    private lateinit var mainViewModel: MainViewModel

    companion object Factory{

        private const val passwordKey = "password_key"

        /**
         * The password rides in the arguments bundle, which the framework keeps across recreation;
         * onViewCreated copies it into the field.
         */
        fun newInstance(password:String): LoginDialogFragment{
            val loginDialog = LoginDialogFragment()
            val bundle = Bundle()
            bundle.putString(passwordKey, password)

            loginDialog.arguments = bundle

            return loginDialog

        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        customView = LayoutInflater.from(activity).inflate(R.layout.fragment_login_dialog, null)

        mainViewModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)


        // A null bundle gives a null state, which matches no branch, and any state not listed
        // below is ignored.
        mainViewModel.connectionState.observe(this, Observer<Bundle> {
                bundle ->

            val connectionState = bundle?.getInt(getString(R.string.key_mainviewmodel_devicestate))


            when(connectionState){
                MainViewModel.DeviceState.DisplayConnected ->{

                    // DisplayConnected saves the password currently in the field to default
                    // preferences before dismissing.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                        .putString(getString(R.string.pref_key_password), this.view!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString()).apply()

                    this.dismiss()
                }

                MainViewModel.DeviceState.InvalidPassword -> {

                    // InvalidPassword and InvalidDevice keep the dialog open and show the view
                    // model's message as the field error.
                    this.view!!.findViewById<TextInputLayout>(R.id.textInputLayoutPassword).error = bundle?.getString(getString(R.string.key_mainviewmodel_message))

                }

                MainViewModel.DeviceState.InvalidDevice -> {

                    this.view!!.findViewById<TextInputLayout>(R.id.textInputLayoutPassword).error = bundle?.getString(getString(R.string.key_mainviewmodel_message))

                }

                MainViewModel.DeviceState.Disconnected -> {
                    // Disconnected dismisses without saving anything.
                    this.dismiss()
                }

            }

        })

        // The positive button gets a null listener here because a builder listener would always
        // dismiss the dialog; onStart installs one that only sends the password.
        return AlertDialog.Builder(context!!)
                .setTitle(getString(R.string.titledialog_logindialog))
                .setView(customView)
                .setCancelable(false)
                .setOnKeyListener { _, keycode, _ ->
                    when(keycode) {
                        // Returning false leaves the key unconsumed, so the dialog still handles
                        // it after closeConnection.
                        KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> {
                            mainViewModel.closeConnection()
                            false}
                        else -> false
                    }

                }
                .setPositiveButton(getString(R.string.buttontext_messagedialog_accept), null)
                .setNegativeButton(R.string.buttontext_messagedialog_cancel,{
                    _, _ -> mainViewModel.closeConnection()
                } )
                .create()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextInputEditText>(R.id.passwordText).setText(arguments?.getString(passwordKey))
        view.findViewById<TextInputEditText>(R.id.passwordText).setSelection(view.findViewById<TextInputEditText>(R.id.passwordText).text.length)
        // Added after setText, so the pre-filled password does not trigger afterTextChanged;
        // onStart sets the button for that text instead.
        view.findViewById<TextInputEditText>(R.id.passwordText).addTextChangedListener(this)
    }

    override fun onStart() {
        super.onStart()

        // AlertDialog creates its buttons when shown, which super.onStart does, so getButton works
        // only after that call.
        with( dialog as AlertDialog) {
            val positiveButton = getButton(Dialog.BUTTON_POSITIVE)
            // A pre-filled password one character shorter than passwordLength leaves Accept
            // disabled until the user types.
            positiveButton.isEnabled = this@LoginDialogFragment.view!!.findViewById<TextInputEditText>(R.id.passwordText).text.length == resources.getInteger(R.integer.passwordLength)

            // Overrides the default dismissing handler, so after sending, only the connectionState
            // observer closes the dialog.
            positiveButton.setOnClickListener {
                mainViewModel.sendPassword(this@LoginDialogFragment.view!!.findViewById<TextInputEditText>(R.id.passwordText).text.toString())

            }
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning customView makes it the fragment's view that all this.view lookups search.
        dialog.setCanceledOnTouchOutside(false)
        return customView
    }

    /**
     * Also clears the error left by a rejected password as soon as the field is edited.
     */
    override fun afterTextChanged(s: Editable?) {

        with(dialog as AlertDialog) {
            val positiveButton = getButton(Dialog.BUTTON_POSITIVE)
            positiveButton.isEnabled = s?.length == resources.getInteger(R.integer.passwordLength)
            (view!!.findViewById<TextInputLayout>(R.id.textInputLayoutPassword)).error = null
        }

    }

    /**
     * Required by TextWatcher; afterTextChanged does the work.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

}
