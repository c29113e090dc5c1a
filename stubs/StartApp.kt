/*
 * Starts the app in its host, Robolectric: launches the manifest's launcher activity with the
 * stand-in display paired and prints what the screen shows. Run by the README's start command.
 */
package stubs

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v7.widget.Toolbar
import com.weltenex.mpscl.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val display = StandInDisplay().start()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(display.device))
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val toolbar = activity.findViewById<Toolbar>(R.id.mainToolbar)
        val tabs = activity.findViewById<TabLayout>(R.id.mainTabLayout)
        println("Paired: ${display.device.name} (${display.device.address}), a stand-in display")
        println("Toolbar: ${toolbar.title}")
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        println("Menu: " + (0 until toolbar.menu.size()).joinToString(" | ") { toolbar.menu.getItem(it).title })
    }
}
