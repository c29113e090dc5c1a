/*
 * Stand-in for the message display. The display is a device and is not rebuilt here: this is a
 * plain peer on the far end of the Bluetooth socket that Robolectric gives every device. It keeps a
 * password and its state, answers the app's line protocol and keeps every line it was sent.
 */
package stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.weltenex.mpscl.util.BluetoothConstants
import org.robolectric.Shadows.shadowOf
import java.util.Collections
import kotlin.concurrent.thread

class StandInDisplay(val password: String = "1234", address: String = "00:11:22:33:44:55") {

    val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    /**
     * The "S" reply: 1 power, 2 speed, 3 view, 4 time format, 5-7 upper, 8-10 lower and 11-13
     * background colour codes, 14 unused, 15 time, 16 temperature and 17 date flags, 18 brightness.
     */
    val state = StringBuilder("S1500200020000" + "0" + "111" + "5")
    var displayingMode = ""
    var dateTime = ""
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())
    val messages get() = received.filter { it.startsWith("M") }

    init {
        shadowOf(device).setName("Stand-in display")
    }

    /** Listens on the socket; every line the app writes is answered from here on. */
    fun start(): StandInDisplay {
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothConstants.MY_UUID))
        val replies = socket.inputStreamFeeder
        thread(isDaemon = true) {
            socket.outputStreamSink.bufferedReader().forEachLine { line ->
                answer(line)?.let {
                    replies.write("$it\n".toByteArray())
                    replies.flush()
                }
            }
        }
        return this
    }

    @Synchronized
    fun answer(line: String): String? {
        received.add(line)
        val value = line.drop(1)
        when (line.take(1)) {
            "R" -> return if (value == password) state.toString() else "J0"
            "C" -> state.replace(5, 14, value)
            "E" -> state.setCharAt(1, value[0])
            "V" -> state.setCharAt(2, value[0])
            "P" -> state.setCharAt(3, value[0])
            "H" -> state.setCharAt(4, value[0])
            "B" -> state.replace(15, 18, value)
            "D" -> state.setCharAt(18, value[0])
            "F" -> displayingMode = value
            "A" -> dateTime = value
        }
        return null
    }
}
