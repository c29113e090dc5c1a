/*
 * Checks MainActivity's starting screen, with its disconnected title, two tabs and three menu
 * entries in order, and checks that About opens AboutActivity.
 */
package com.weltenex.mpscl

import android.content.Intent
import android.support.design.widget.TabLayout
import android.widget.TextView
import com.weltenex.mpscl.ui.activity.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsToolbarTabsAndMenu() {
        val activity = launch()
        assertEquals(activity.getString(R.string.toolbar_title_disconnected), activity.toolbar().title)
        val tabs = activity.findViewById<TabLayout>(R.id.mainTabLayout)
        // Tab and menu labels are compared as literal text, unlike the title, which is read from
        // resources.
        assertEquals(listOf("Settings", "Messages"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val menu = activity.toolbar().menu
        assertEquals(listOf("Quick message", "Bluetooth", "About"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
    }

    @Test
    fun aboutOpensAboutActivity() {
        val activity = launch()
        activity.clickMenu(R.id.menuitem_main_about)
        // The started intent is only recorded, so the test builds AboutActivity from it itself.
        val started: Intent = shadowOf(activity).nextStartedActivity
        val about = Robolectric.buildActivity(AboutActivity::class.java, started).setup().get()
        // Expects the version line formatted with this package's versionName.
        assertEquals("Version 1.0", about.findViewById<TextView>(R.id.textViewAboutVersion).text.toString())
    }
}
