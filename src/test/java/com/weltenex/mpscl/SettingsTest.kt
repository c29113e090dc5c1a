package com.weltenex.mpscl

import android.support.v7.preference.ListPreference
import android.support.v7.preference.SeekBarPreference
import com.weltenex.mpscl.ui.activity.MainActivity
import com.weltenex.mpscl.ui.fragment.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandInDisplay

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun MainActivity.settings() = supportFragmentManager.fragments.first { it is SettingsFragment } as SettingsFragment

    /** What the list's dialog does when the user picks an entry. */
    private fun ListPreference.pick(value: String) {
        // The fragment's listener runs first and can refuse the value; only an accepted value is
        // set.
        if (callChangeListener(value)) this.value = value
    }

    @Test
    fun changedSettingIsSent() {
        val display = StandInDisplay()
        val activity = connected(display)
        (activity.settings().findPreference("pref_key_brightness") as SeekBarPreference).value = 7
        waitUntil { display.state[18] == '7' }
        (activity.settings().findPreference("pref_key_lowertext") as ListPreference).pick("-16776961")
        waitUntil { display.received.last() == "C200002000" }
    }

    @Test
    fun backgroundLikeTextColourIsRefused() {
        val display = StandInDisplay()
        val activity = connected(display)
        val sent = display.received.size
        (activity.settings().findPreference("pref_key_backgroundcolor") as ListPreference).pick("-65536")
        waitUntil { activity.snackbarText() == activity.getString(R.string.error_invalidcolours) }
        // The line count taken before the pick is unchanged, so the refused colour was not sent.
        assertEquals(sent, display.received.size)
    }

    @Test
    fun replyRefreshesTheTab() {
        val display = StandInDisplay()
        display.state.replace(2, 8, "920222")
        display.state.setCharAt(18, '3')
        val activity = connected(display)
        val settings = activity.settings()
        assertEquals(3, (settings.findPreference("pref_key_brightness") as SeekBarPreference).value)
        // The state set above arrives as the login reply. The display's speed digit 9 is expected
        // as 8 and upper colour code 222 as "-1", so the reply is translated, not copied.
        assertEquals(8, (settings.findPreference("pref_key_speed") as SeekBarPreference).value)
        assertEquals("2", (settings.findPreference("pref_key_view") as ListPreference).value)
        assertEquals("-1", (settings.findPreference("pref_key_uppertext") as ListPreference).value)
    }

    @Test
    fun dateAndTimeAreSent() {
        val display = StandInDisplay()
        val activity = connected(display)
        activity.settings().findPreference("pref_key_datetime").performClick()
        waitUntil { display.dateTime.isNotEmpty() }
        assertTrue(display.dateTime, display.dateTime.matches(Regex("\\d{12}")))
    }
}
