/*
 * Builds the settings screen from XML and ties it to the activity's MainViewModel. The three
 * colour lists mirror Int values in shared preferences, and the date/time row asks the view model
 * to send the clock. A refresh signal from the view model rebuilds the whole screen.
 */
package com.weltenex.mpscl.ui.fragment

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.preference.ListPreference
import android.support.v7.preference.PreferenceFragmentCompat
import com.weltenex.mpscl.R
import com.weltenex.mpscl.viewmodel.MainViewModel

/**
 * The display's settings. While connected, MainViewModel sends every change to the display.
 */
class SettingsFragment : PreferenceFragmentCompat() {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Activity-scoped, so the activity shares this instance; the !! throws if the fragment is
        // detached.
        val mainViewModel = ViewModelProviders.of(activity!!).get(MainViewModel::class.java)
        loadPreferences(mainViewModel)
        // An "S" reply has stored the display's settings; reloading shows them.
        mainViewModel.isTimeToRefreshLayout.observe(this, Observer { loadPreferences(mainViewModel) })
    }

    private fun loadPreferences(mainViewModel: MainViewModel) {
        // Rebuilds the whole tree, so each listener below is attached again on every reload.
        setPreferencesFromResource(R.xml.preferences, null)
        val sharedPreferences = preferenceManager.sharedPreferences
        // MainViewModel reads the colours as Int, which a ListPreference cannot store.
        mapOf(
                R.string.pref_key_uppertext to R.color.pref_default_uppertext,
                R.string.pref_key_lowertext to R.color.pref_default_lowertext,
                R.string.pref_key_backgroundcolor to R.color.pref_default_background
        ).forEach { (key, defaultColor) ->
            (findPreference(getString(key)) as ListPreference).apply {
                // The stored Int is shown as its decimal string, so -1 selects the entry valued
                // "-1"; the colour resource is the default when nothing is stored.
                value = sharedPreferences.getInt(getString(key), ContextCompat.getColor(context, defaultColor)).toString()
                setOnPreferenceChangeListener { _, newValue ->
                    sharedPreferences.edit().putInt(getString(key), (newValue as String).toInt()).apply()
                    true
                }
            }
        }
        findPreference(getString(R.string.pref_key_datetime)).setOnPreferenceClickListener {
            mainViewModel.sendDateTime()
            true
        }
    }
}
