/*
 * Bridges the app's preference screen and a Bluetooth display: it connects through
 * BluetoothService, reads the device's replies and turns preference edits into one-line text
 * commands. Replies come back through a Handler callback, where the first character picks the
 * outcome, and results reach the UI as LiveData. Connection outcomes are packed into a Bundle
 * under string-resource keys. At creation it tries to reconnect to a saved device address and send
 * the saved password; the isConnectionAutomatic flag marks that phase and changes how failures,
 * refused passwords and disconnects are reported. Preference edits are forwarded only after the
 * device has sent an "S" status reply, which registers the change listener.
 */
package com.weltenex.mpscl.viewmodel

import android.app.Application
import android.arch.lifecycle.AndroidViewModel
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.support.v7.preference.PreferenceManager
import android.util.Log

import com.weltenex.mpscl.R
import com.weltenex.mpscl.util.BluetoothConstants
import com.weltenex.mpscl.util.BluetoothService
import com.weltenex.mpscl.util.colorCodeToString
import com.weltenex.mpscl.util.toColor
import com.weltenex.turnotronikcl.model.MessageRepository

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Also serves as the service's listener for connection start and failure and as the
 * preference-change listener; messageRepository backs the stored messages exposed through
 * messages.
 */
class MainViewModel(application: Application, private val messageRepository: MessageRepository) :
    AndroidViewModel(application),
    BluetoothService.IBluetoothServiceListener,
    SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Integer codes stored under the devicestate key of each connectionState Bundle, so observers
     * can tell which outcome a Bundle reports.
     */
    interface DeviceState {
        companion object {
            const val Disconnected = 0
            const val Connected = 1
            const val DisplayConnected = 2
            const val ConnectionFailed = 3
            const val InvalidPassword = 4
            const val InvalidDevice = 5
            const val DataReceived = 6
        }
    }

    private val bluetoothService: BluetoothService
    private val app: Application
    private val sharedPreferences: SharedPreferences
    /**
     * Set when a connection starts; an ACL disconnect is reported only when the disconnected
     * device has this address.
     */
    private var lastDevice: BluetoothDevice? = null
    /**
     * True while the startup reconnect runs. It is cleared when no address is saved, the adapter
     * is off, the reconnect fails, the password is refused or a status reply arrives. While it is
     * true, failures are not reported and the saved password is sent without asking.
     */
    private var isConnectionAutomatic = true
    private val deviceReceiver: BroadcastReceiver

    /**
     * message carries one-off texts such as the colour error and the sent time; connectionState
     * carries Bundles keyed by the devicestate, device and message strings.
     */
    val message: LiveData<String> get() = _message
    val connectionState: LiveData<Bundle> get() = _connectionState
    val isConnected: LiveData<Boolean> get() = _isConnected
    val isTimeToRefreshLayout: LiveData<Boolean> get() =
        _isTimeToRefreshLayout
    val messages = messageRepository.getMessages()

    private val _message = MutableLiveData<String>()
    private var _isConnected = MutableLiveData<Boolean>().apply {
        value = false
    }
    private val _isTimeToRefreshLayout = MutableLiveData<Boolean>()
    private val _connectionState = MutableLiveData<Bundle>()

    /**
     * The stored value is an offset from pref_min_speed, so the value sent is that offset plus the
     * minimum; with a minimum of 1, a stored 4 goes out as 5.
     */
    private val speed get() = sharedPreferences.getInt(
        app.getString(R.string.pref_key_speed),
        app.resources.getInteger(R.integer.pref_default_speed)
    ) + app.resources.getInteger(R.integer.pref_min_speed)

    /**
     * Held as a string preference and parsed to an Int for the H command.
     */
    private val timeFormat get() = sharedPreferences.getString(
        app.getString(R.string.pref_key_timeformat),
        app.getString(R.string.pref_default_timeformat)
    )!!.toInt()

    private val brightness get() = sharedPreferences.getInt(
        app.getString(R.string.pref_key_brightness),
        app.resources.getInteger(R.integer.pref_default_brightness)
    )

    private val colorUpper get() = sharedPreferences.getInt(
        app.getString(R.string.pref_key_uppertext),
        ContextCompat.getColor(app, R.color.pref_default_uppertext)
    )

    private val colorBottom get() = sharedPreferences.getInt(
        app.getString(R.string.pref_key_lowertext),
        ContextCompat.getColor(app, R.color.pref_default_lowertext)
    )

    private val colorBackground get() = sharedPreferences.getInt(
        app.getString(R.string.pref_key_backgroundcolor),
        ContextCompat.getColor(app, R.color.pref_default_background)
    )

    /**
     * Stored as a one-character string, the same form fixControls writes from status position 3.
     */
    private val currentView get() = sharedPreferences.getString(
        app.getString(R.string.pref_key_view),
        app.getString(R.string.pref_default_view)
    )!!.toInt()

    /**
     * Sent to the device unchanged after the F prefix.
     */
    private val displayingMode get() = sharedPreferences.getString(
        app.getString(R.string.pref_key_displayingmode),
        app.getString(R.string.pref_default_displayingmode)
    )!!

    private val isTimeVisible get() = sharedPreferences.getBoolean(
        app.getString(R.string.pref_key_istimevisible),
        true
    )

    private val isDateVisible get() = sharedPreferences.getBoolean(
        app.getString(R.string.pref_key_isdatevisible),
        true
    )

    private val isTemperatureVisible get() = sharedPreferences.getBoolean(
        app.getString(R.string.pref_key_istemperaturevisible),
        true
    )

    /**
     * Copies a status reply into the preferences by fixed character positions: 1 power, 2 speed, 3
     * view, 4 time format, 5-7, 8-10 and 11-13 the upper, lower and background colours, 15 time,
     * 16 temperature and 17 date visibility, and 18 brightness. Digits are read as the char minus
     * '0', so each field holds a single digit 0-9, and a flag is true only for '1'.
     */
    private fun fixControls(message: String) {
        // A reply shorter than 19 characters throws while the arguments are being built, before
        // apply() runs, so none of the fields is saved.
        try {
            PreferenceManager.getDefaultSharedPreferences(getApplication())
                .edit()
                .putBoolean(app.getString(R.string.pref_key_power), message[1] - '0' == 1)
                .putInt(
                    app.getString(R.string.pref_key_speed),
                    (message[2] - '0') - app.resources.getInteger(R.integer.pref_min_speed)
                )
                .putString(app.getString(R.string.pref_key_view), message[3].toString())
                .putString(app.getString(R.string.pref_key_timeformat), message[4].toString())
                .putInt(
                    app.getString(R.string.pref_key_uppertext),
                    toColor(message.substring(5, 8))
                )
                .putInt(
                    app.getString(R.string.pref_key_lowertext),
                    toColor(message.substring(8, 11))
                )
                .putInt(
                    app.getString(R.string.pref_key_backgroundcolor),
                    toColor(message.substring(11, 14))
                )
                .putBoolean(app.getString(R.string.pref_key_istemperaturevisible), message[16] - '0' == 1)
                .putBoolean(app.getString(R.string.pref_key_istimevisible), message[15] - '0' == 1)
                .putBoolean(app.getString(R.string.pref_key_isdatevisible), message[17] - '0' == 1)
                .putInt(app.getString(R.string.pref_key_brightness), message[18] - '0')
                .apply()
        } catch (ex: StringIndexOutOfBoundsException) {
        }
    }

    init {
        // enable() works asynchronously, so the adapter may still report disabled at the check
        // further down, and the automatic reconnect is then skipped.
        BluetoothAdapter.getDefaultAdapter().enable()

        this.app = getApplication()
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(app)

        // Listens for ACL events system-wide. It acts only on a disconnect that comes after the
        // startup phase and matches the last started device. Such a disconnect clears isConnected,
        // stops preference forwarding and publishes a Disconnected state with the connection-lost
        // message.
        deviceReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val device: BluetoothDevice? = intent?.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)

                when (intent?.action) {
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> {
                        if (!isConnectionAutomatic &&
                            lastDevice?.address == device?.address
                        ) {
                            sharedPreferences
                                .unregisterOnSharedPreferenceChangeListener(this@MainViewModel)
                            _isConnected.value = false

                            _connectionState.value = Bundle().apply {
                                putParcelable(
                                    app.getString(R.string.key_mainviewmodel_device),
                                    device
                                )
                                putInt(
                                    context?.getString(R.string.key_mainviewmodel_devicestate),
                                    DeviceState.Disconnected
                                )
                                putString(
                                    app.getString(R.string.key_mainviewmodel_message),
                                    app.getString(R.string.message_connectionlost, device?.name)
                                )
                            }
                        }
                    }
                }
            }
        }

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        }

        app.registerReceiver(deviceReceiver, filter)

        // Handler(Callback) binds to the Looper of the thread that creates the ViewModel, so
        // replies are handled there and LiveData can be set directly. Each reply Bundle carries
        // the text and the device under the same keys that connectionState uses.
        bluetoothService = BluetoothService(Handler(object : Handler.Callback {
            override fun handleMessage(msg: android.os.Message?): Boolean {
                val bundle = msg?.obj as Bundle
                val message: String = bundle.getString(app.getString(R.string.key_mainviewmodel_message))!!
                val device: BluetoothDevice =
                    bundle.getParcelable(app.getString(R.string.key_mainviewmodel_device))
                Log.d(this@MainViewModel.javaClass.simpleName, "message: $message")

                val returnedState = Bundle()
                returnedState.putParcelable(app.getString(R.string.key_mainviewmodel_device), device)

                val deviceState = app.getString(R.string.key_mainviewmodel_devicestate)

                // The first character picks the case: 'J' answers a password, 'S' is a status
                // reply, and anything else is reported as InvalidDevice.
                when (message[0].toString()) {
                    "J" -> {
                        // Only a '0' after J publishes a state; any other digit leaves
                        // connectionState unchanged.
                        if (message[1] - '0' == 0) {
                            returnedState.putInt(deviceState, DeviceState.InvalidPassword)
                            returnedState.putString(
                                app.getString(R.string.key_mainviewmodel_message),
                                app.getString(R.string.error_password)
                            )
                            _connectionState.value = returnedState

                            // During the startup reconnect the saved password was sent without
                            // asking, so a refusal ends that phase and drops the link. Outside
                            // that phase the link stays open, and sendPassword can be called
                            // again.
                            if (isConnectionAutomatic) {
                                isConnectionAutomatic = false
                                closeConnection()
                            }
                        }
                    }
                    "S" -> {
                        // A status reply ends the startup phase, and the device's address is saved
                        // so the next start reconnects to it.
                        isConnectionAutomatic = false
                        PreferenceManager.getDefaultSharedPreferences(application)
                            .edit()
                            .putString(application.getString(R.string.pref_key_deviceaddress), device.address)
                            .apply()
                        // The listener is detached while fixControls writes the received values,
                        // so those writes are not sent back to the device as commands. Registering
                        // it afterwards is what starts forwarding the user's edits.
                        sharedPreferences
                            .unregisterOnSharedPreferenceChangeListener(this@MainViewModel)
                        fixControls(message)
                        // Signals the UI to reload its controls from the freshly written
                        // preferences.
                        _isTimeToRefreshLayout.value = true
                        sharedPreferences
                            .registerOnSharedPreferenceChangeListener(this@MainViewModel)
                        returnedState.putInt(deviceState, DeviceState.DisplayConnected)
                        returnedState.putString(
                            app.getString(R.string.key_mainviewmodel_message),
                            app.getString(R.string.message_connected, device.name)
                        )
                        _connectionState.value = returnedState
                        _isConnected.value = true
                    }
                    else -> {
                        returnedState.putInt(deviceState, DeviceState.InvalidDevice)
                        returnedState.putString(
                            app.getString(R.string.key_mainviewmodel_message),
                            app.getString(R.string.error_invaliddevice)
                        )
                        _connectionState.value = returnedState
                    }
                }

                return true
            }
        }), this)

        // A saved address that differs from the resource default triggers a connection attempt to
        // the adapter's remote device with that address.
        val defaultAddress = app.getString(R.string.pref_default_deviceaddress)

        val deviceAddress = PreferenceManager.getDefaultSharedPreferences(getApplication())
            .getString(
                app.getString(R.string.pref_key_deviceaddress),
                defaultAddress
            )

        if (deviceAddress != defaultAddress) {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()

            if (bluetoothAdapter.isEnabled) {
                onDeviceSelected(bluetoothAdapter.getRemoteDevice(deviceAddress))
            } else {
                isConnectionAutomatic = false
            }
        } else {
            isConnectionAutomatic = false
        }
    }

    /**
     * Releases what init and the status reply attached: the preference listener, the ACL receiver
     * and the service's connection.
     */
    override fun onCleared() {
        super.onCleared()
        PreferenceManager.getDefaultSharedPreferences(getApplication())
            .unregisterOnSharedPreferenceChangeListener(this)
        app.unregisterReceiver(deviceReceiver)

        bluetoothService.stop()
    }

    /**
     * Each handled key maps to one command: a letter, the value and a newline. Most values are
     * read back through the getters rather than from the changed key, so a speed offset of 4 with
     * a minimum of 1 goes out as V5. Keys not listed send nothing.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        when {
            key == app.getString(R.string.pref_key_uppertext) ||
            key == app.getString(R.string.pref_key_lowertext) ||
            key == app.getString(R.string.pref_key_backgroundcolor) -> {
                // A background that matches either text colour is refused: the error goes to
                // message and no C command is written.
                if (colorBackground == colorUpper || colorBackground == colorBottom) {
                    _message.value = app.getString(R.string.error_invalidcolours)
                    return
                }

                bluetoothService.write("C${colorCodeToString(colorUpper, colorBottom, colorBackground)}\n")
            }
            key == app.getString(R.string.pref_key_power) -> {
                // Power is read from the changed preference itself, with a default of true, and
                // sent as E1 or E0.
                bluetoothService.write(
                    "E${(if (sharedPreferences?.getBoolean(key, true) == true) 1
                    else 0)}\n")
            }
            key == app.getString(R.string.pref_key_brightness) -> {
                bluetoothService.write("D${brightness}\n")
            }
            key == app.getString(R.string.pref_key_speed) -> {
                bluetoothService.write("V${speed}\n")
            }
            key == app.getString(R.string.pref_key_view) -> {
                bluetoothService.write("P${currentView}\n")
            }
            key == app.getString(R.string.pref_key_timeformat) -> {
                bluetoothService.write("H${timeFormat}\n")
            }
            key == app.getString(R.string.pref_key_displayingmode) -> {
                bluetoothService.write("F${displayingMode}\n")
            }
            key == app.getString(R.string.pref_key_istimevisible) ||
            key == app.getString(R.string.pref_key_isdatevisible) ||
            key == app.getString(R.string.pref_key_istemperaturevisible)  -> {
                // All three flags are sent together in the order time, temperature, date, matching
                // status positions 15 to 17, so changing one flag also resends the other two.
                bluetoothService.write("B${(if (isTimeVisible) 1 else 0)
                }${(if (isTemperatureVisible) 1 else 0)
                }${(if (isDateVisible) 1 else 0)}\n")
            }
        }
    }

    /**
     * init calls this for the saved address; it is also the public entry point for connecting to
     * any other device.
     */
    fun onDeviceSelected(device: BluetoothDevice) {
        bluetoothService.startClient(device, BluetoothConstants.MY_UUID, app)
    }

    /**
     * During the startup reconnect a failure is silent and only ends that phase; otherwise a
     * ConnectionFailed state is posted. postValue lets this run from a thread other than the main
     * one.
     */
    override fun onConnectionFailed(device: BluetoothDevice?) {
        if (isConnectionAutomatic) {
            isConnectionAutomatic = false
            return
        }

        _connectionState.postValue(Bundle().apply {
            putInt(
                app.getString(R.string.key_mainviewmodel_devicestate),
                DeviceState.ConnectionFailed
            )
            putString(
                app.getString(R.string.key_mainviewmodel_message),
                app.getString(R.string.message_connectionfailed, device?.name)
            )
            putParcelable(
                app.getString(R.string.key_mainviewmodel_device),
                device
            )
        })
    }

    /**
     * Records the device for the disconnect check. In the startup phase the saved password, or its
     * resource default, is sent at once; otherwise only a Connected state is posted, and the
     * password has to come through sendPassword.
     */
    override fun onConnectionStarted(device: BluetoothDevice) {
        lastDevice = device

        if (isConnectionAutomatic) {
            val password = sharedPreferences
                .getString(
                    app.getString(R.string.pref_key_password),
                    app.getString(R.string.pref_default_password)
                )!!
            sendPassword(password)
        } else {
            _connectionState.postValue(Bundle().apply {
                putInt(
                    app.getString(R.string.key_mainviewmodel_devicestate),
                    DeviceState.Connected
                )
                putParcelable(
                    app.getString(R.string.key_mainviewmodel_device),
                    device
                )
            })
        }
    }

    fun sendMessage(message: String) {
        bluetoothService.write("M$message   \n")
    }

    fun deleteMessage(message: com.weltenex.turnotronikcl.model.Message) {
        messageRepository.delete(message)
    }

    fun addMessage(message: com.weltenex.turnotronikcl.model.Message) {
        messageRepository.insertMessage(message)
    }

    /**
     * The device's reply starts with J and is handled in the Handler callback, where a following
     * '0' publishes InvalidPassword.
     */
    fun sendPassword(passwordText: String) {
        bluetoothService.write("R$passwordText\n")
    }

    /**
     * Detaching the listener first keeps later preference edits from being written to the stopped
     * service.
     */
    fun closeConnection() {
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
        bluetoothService.stop()
    }

    /**
     * Sends the phone's current local time as A followed by 12 digits, two each for hour, minute,
     * second, day, month and year. The time is echoed to message only after a status reply has
     * marked the device connected.
     */
    fun sendDateTime() {
        val cal: Calendar = Calendar.getInstance()
        val dateTime = cal.time
        val sdf = SimpleDateFormat("HHmmssddMMyy")
        val dateTimeString = sdf.format(dateTime)

        bluetoothService.write("A$dateTimeString\n")

        if (_isConnected.value == true) {
            _message.value = dateTime.toString()
        }
    }
}
