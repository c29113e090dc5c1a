/*
 * Hosts the main screen: a two-tab pager with settings and messages, a toolbar title that follows
 * the connection state, and a menu for quick messages, about and Bluetooth. onCreate builds the
 * pages first, then gets a MainViewModel whose repository wraps the application's message DAO and
 * observes its isConnected, connectionState and message data. Picking a device goes through
 * BluetoothActivity; its result comes back in onActivityResult and is passed to onDeviceSelected.
 * The view model's later reports then drive the toolbar title, snackbars and the login dialog.
 */
package com.weltenex.mpscl.ui.activity

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import com.weltenex.mpscl.CustomApplication
import com.weltenex.mpscl.R
import com.weltenex.mpscl.ui.adapter.PageAdapter
import com.weltenex.mpscl.ui.fragment.LoginDialogFragment
import com.weltenex.mpscl.ui.fragment.MessagesListFragment
import com.weltenex.mpscl.ui.fragment.QuickMessageDialogFragment
import com.weltenex.mpscl.ui.fragment.SettingsFragment
import com.weltenex.mpscl.viewmodel.MainViewModel
import com.weltenex.turnotronikcl.model.MessageRepository
import com.weltenex.turnotronikcl.viewmodel.CustomMainViewModelFactory

class MainActivity : AppCompatActivity() {

    /**
     * Tab positions. setupFragments inserts the pages by index into an empty list, so settings at
     * 0 must be added before messages at 1, or the insert at 1 would throw.
     */
    private val indexMessagesFragment: Int = 1
    private var indexSettingsFragment: Int = 0
    private var mainViewModel: MainViewModel? = null
    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_DEVICE_CODE.
     */
    private val REQUEST_DEVICE_CODE = 13
    private val REQUEST_ENABLE_BT = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.mainToolbar))
        val viewPager: ViewPager = findViewById(R.id.mainViewPager)
        val tabLayout: TabLayout = findViewById(R.id.mainTabLayout)
        setupFragments(viewPager, tabLayout)

        // The repository is handed to the factory; the !! throws if MessageRepository.instance
        // returns null.
        mainViewModel = ViewModelProviders.of(this, CustomMainViewModelFactory(
                application,
                MessageRepository.instance((application as CustomApplication).appDatabase.messageDao())!!)).get(MainViewModel::class.java)

        // Only an explicit true shows the connected title; false and null both show the
        // disconnected one.
        mainViewModel?.isConnected?.observe(this, Observer {
            updateToolbar(it, supportActionBar)
        })

        mainViewModel?.connectionState?.observe(this, Observer {
            // Message and state are read under string-resource keys; a null update yields an empty
            // message and a null state, which matches no branch below.
            val message = it?.getString(getString(R.string.key_mainviewmodel_message)) ?: ""
            val deviceState = it?.getInt(getString(R.string.key_mainviewmodel_devicestate))
            // Connected opens the login dialog with the stored password, or the default one if none
            // is saved. Disconnected, DisplayConnected and ConnectionFailed only show the message.
            // Any other value is ignored.
            when (deviceState) {
                MainViewModel.DeviceState.Connected -> {
                    val pref = PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                    val defaultPassword = pref.getString(getString(R.string.pref_key_password),
                            getString(R.string.pref_default_password))
                    LoginDialogFragment.newInstance(defaultPassword).show(supportFragmentManager, "login")
                }
                MainViewModel.DeviceState.DisplayConnected, MainViewModel.DeviceState.Disconnected,
                MainViewModel.DeviceState.ConnectionFailed -> {
                    showMessage(message)
                }
            }
        })

        // A null message still shows a snackbar, with empty text.
        mainViewModel?.message?.observe(this, Observer { showMessage(it ?: "") })
    }

    private fun showMessage(text: String) {
        val viewPager: ViewPager = findViewById(R.id.mainViewPager)
        Snackbar.make(viewPager, text, Snackbar.LENGTH_LONG).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and the enable-Bluetooth result are ignored, so after enabling Bluetooth
        // the user must open the Bluetooth menu again.
        if (requestCode == REQUEST_DEVICE_CODE && resultCode == Activity.RESULT_OK) {
            // The key must match the one BluetoothActivity uses when it puts the device into its
            // result.
            val device: BluetoothDevice? = data?.extras?.getParcelable(getString(R.string.key_mainviewmodel_device))
            device?.let {
                mainViewModel?.onDeviceSelected(device)
            }
        }
    }

    private fun updateToolbar(isConnected: Boolean?, supportActionBar: ActionBar?) {
        supportActionBar?.title = getString(if (isConnected == true) R.string.toolbar_title_connected else R.string.toolbar_title_disconnected)
    }

    private fun setupFragments(viewPager: ViewPager, tabLayout: TabLayout) {
        val fragmentList = mutableListOf<Fragment>()
        fragmentList.add(indexSettingsFragment, SettingsFragment())
        fragmentList.add(indexMessagesFragment, MessagesListFragment())
        viewPager.adapter = PageAdapter(fragmentList, supportFragmentManager)
        // With the limit equal to the page count (2), both fragments stay created while the user
        // swipes between tabs.
        viewPager.offscreenPageLimit = fragmentList.size
        tabLayout.setupWithViewPager(viewPager)

        // This runs after setupWithViewPager, which creates one tab per adapter page; getTabAt
        // returns null for a missing tab and the block is skipped.
        tabLayout.getTabAt(indexMessagesFragment)?.run {
            text = getString(R.string.tabtitle_main_messages)
            setIcon(R.drawable.ic_mail)
        }

        tabLayout.getTabAt(indexSettingsFragment)?.run {
            text = getString(R.string.tabtitle_main_settings)
            setIcon(R.drawable.ic_home)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.menuitem_main_quickmessage -> {
                QuickMessageDialogFragment().show(supportFragmentManager, "quickmessage")
            }
            R.id.menuitem_main_about -> {
                startActivity(Intent(this, AboutActivity::class.java))
            }
            R.id.menuitem_main_bluetooth -> {
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
                // With Bluetooth off, only the system enable prompt appears; the device picker
                // opens on a later menu tap.
                if (bluetoothAdapter.isEnabled) {
                    val intent = Intent(this, BluetoothActivity::class.java)
                    startActivityForResult(intent, REQUEST_DEVICE_CODE)
                } else {
                    val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT)
                }
            }
        }
        // The superclass result is returned for every item, whether or not it was handled above.
        return super.onOptionsItemSelected(item)
    }
}
