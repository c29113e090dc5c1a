package com.weltenex.mpscl

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import com.weltenex.mpscl.ui.activity.BluetoothActivity
import com.weltenex.mpscl.util.BluetoothConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StandInDisplay

@RunWith(RobolectricTestRunner::class)
class BluetoothTest {

    private fun AlertDialog.password() = findViewById<TextInputEditText>(R.id.passwordText)!!
    /**
     * The password field's error as text, or null while none is shown.
     */
    private fun AlertDialog.error() = findViewById<TextInputLayout>(R.id.textInputLayoutPassword)!!.error?.toString()
    private fun AlertDialog.accept() = getButton(AlertDialog.BUTTON_POSITIVE)

    @Test
    fun pickAndLogIn() {
        val display = StandInDisplay(password = "4321").start()
        display.state.setCharAt(18, '8')
        val activity = launch()
        val dialog = activity.pick(display)!!
        // The dialog starts filled with 1234 while this display expects 4321, so the first attempt
        // below fails.
        assertEquals("1234", dialog.password().text.toString())
        dialog.password().setText("123")
        assertFalse(dialog.accept().isEnabled)

        dialog.password().setText("1234")
        dialog.accept().performClick()
        waitUntil { dialog.error() != null }
        assertEquals(activity.getString(R.string.error_password), dialog.error())
        assertTrue(dialog.isShowing)

        dialog.password().setText("4321")
        dialog.accept().performClick()
        waitUntil { !dialog.isShowing }
        assertEquals(activity.getString(R.string.toolbar_title_connected), activity.toolbar().title)
        assertEquals(activity.getString(R.string.message_connected, display.device.name), activity.snackbarText())
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
        assertEquals(8, preferences.getInt(activity.getString(R.string.pref_key_brightness), 0))
        assertEquals("4321", preferences.getString(activity.getString(R.string.pref_key_password), null))
        assertEquals(display.device.address, preferences.getString(activity.getString(R.string.pref_key_deviceaddress), null))
    }

    @Test
    fun peerThatIsNoDisplayIsInvalid() {
        // Not started, so nothing answers the login except the line fed in below.
        val display = StandInDisplay()
        val activity = launch()
        val dialog = activity.pick(display)!!
        dialog.accept().performClick()
        val socket = shadowOf(display.device.createRfcommSocketToServiceRecord(BluetoothConstants.MY_UUID))
        // The test expects a reply that is neither the state nor J0 to mark the peer as no
        // display.
        socket.inputStreamFeeder.write("OK\n".toByteArray())
        waitUntil { dialog.error() != null }
        assertEquals(activity.getString(R.string.error_invaliddevice), dialog.error())
    }

    @Test
    fun failedConnectionShowsMessage() {
        val display = StandInDisplay()
        // A closed socket fails to connect.
        display.device.createRfcommSocketToServiceRecord(BluetoothConstants.MY_UUID).close()
        val activity = launch()
        // No login dialog appears when the connection fails, so pick returns null.
        assertNull(activity.pick(display))
        assertEquals(activity.getString(R.string.message_connectionfailed, display.device.name), activity.snackbarText())
    }

    @Test
    fun savedDisplayReconnectsAtStart() {
        val display = StandInDisplay(password = "4321").start()
        // The literal keys must match the pref_key string resources, and they are stored before
        // launch so that MainActivity finds a saved display at start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_deviceaddress", display.device.address)
                .putString("pref_key_password", "4321")
                .commit()
        val activity = launch()
        waitUntil { activity.toolbar().title == activity.getString(R.string.toolbar_title_connected) }
        // Reconnecting sends the saved password as the first line, R followed by the password.
        assertEquals("R4321", display.received.first())
    }

    @Test
    fun lostLinkShowsDisconnected() {
        val display = StandInDisplay()
        val activity = connected(display)
        activity.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, display.device))
        idle()
        assertEquals(activity.getString(R.string.toolbar_title_disconnected), activity.toolbar().title)
        assertEquals(activity.getString(R.string.message_connectionlost, display.device.name), activity.snackbarText())
    }

    @Test
    fun bluetoothOffAsksToEnableIt() {
        val activity = launch()
        // Turned off after launch, so only the menu click sees the adapter disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        activity.clickMenu(R.id.menuitem_main_bluetooth)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun noPairedDeviceShowsMessage() {
        // Built alone with no bonded devices set in this test, so the picker shows its empty-list
        // message.
        val picker = Robolectric.buildActivity(BluetoothActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, picker.findViewById<TextView>(R.id.textview_message_bonded_devices).visibility)
    }
}
