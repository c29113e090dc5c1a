package com.weltenex.mpscl

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatDialogFragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.weltenex.mpscl.ui.activity.BluetoothActivity
import com.weltenex.mpscl.ui.activity.MainActivity
import com.weltenex.turnotronikcl.model.MessageRepository
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.StandInDisplay

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs what the main looper holds until the condition holds; the link's threads post to it. */
fun waitUntil(condition: () -> Boolean) {
    // Polls every 10 ms for up to five seconds; the final assert re-checks once, so a timeout
    // fails with a message.
    val end = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < end) {
        idle()
        if (condition()) return
        Thread.sleep(10)
    }
    assertTrue("condition not reached in time", condition())
}

fun launch(): MainActivity {
    // The repository outlives one test's application in the shared sandbox.
    MessageRepository.destroyInstance()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    idle()
    return activity
}

fun MainActivity.toolbar(): Toolbar = findViewById(R.id.mainToolbar)

fun MainActivity.clickMenu(id: Int) {
    toolbar().menu.performIdentifierAction(id, 0)
    idle()
}

fun MainActivity.snackbarText(): String? =
        findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

fun MainActivity.dialog(tag: String): AlertDialog? =
        (supportFragmentManager.findFragmentByTag(tag) as AppCompatDialogFragment?)?.dialog as AlertDialog?

/** Picks the display from the Bluetooth menu, as a user does, and waits for the login dialog. */
fun MainActivity.pick(display: StandInDisplay): AlertDialog? {
    // Makes the display the only bonded device, so it is row 0 in the picker.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(display.device))
    clickMenu(R.id.menuitem_main_bluetooth)
    // Robolectric only records the started picker, so the picker is built from that intent and its
    // result is handed back below.
    val started = shadowOf(this).nextStartedActivityForResult
    val picker = Robolectric.buildActivity(BluetoothActivity::class.java, started.intent).setup().get()
    idle()
    picker.findViewById<RecyclerView>(R.id.devicesList).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
    shadowOf(this).receiveResult(started.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
    // Either the login dialog or, after a failed connection, a snackbar ends the wait; a null
    // return then marks the failure.
    waitUntil { dialog("login")?.isShowing == true || snackbarText() != null }
    return dialog("login")
}

/** A launched app, logged in to a started stand-in display. */
fun connected(display: StandInDisplay): MainActivity {
    val activity = launch()
    display.start()
    activity.pick(display)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    waitUntil { activity.toolbar().title == activity.getString(R.string.toolbar_title_connected) }
    return activity
}
