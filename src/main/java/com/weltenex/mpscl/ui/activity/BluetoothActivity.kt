/*
 * Lists the already paired Bluetooth devices and hands the one the user taps back to the caller as
 * an activity result. onCreate fills the list from the adapter's bonded devices and shows a notice
 * only when there are none. BluetoothDevicesAdapter calls onDeviceClick on this activity, which
 * either puts the device into the result intent and finishes, or asks the system to turn Bluetooth
 * on if it is off.
 */
package com.weltenex.mpscl.ui.activity

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.weltenex.mpscl.R
import com.weltenex.mpscl.ui.adapter.BluetoothDevicesAdapter

class BluetoothActivity : AppCompatActivity(), BluetoothDevicesAdapter.OnDeviceClickListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bluetooth)

        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        val pairedDevices = bluetoothAdapter.bondedDevices

        val textView: TextView = findViewById(R.id.textview_message_bonded_devices)
        textView.visibility = if (pairedDevices.isEmpty()) View.VISIBLE else View.GONE

        val devicesList: RecyclerView = findViewById(R.id.devicesList)

        with(devicesList) {
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            adapter = BluetoothDevicesAdapter(pairedDevices.toMutableList(), this@BluetoothActivity)
        }

    }

    override fun onDeviceClick(device: BluetoothDevice) {
        val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (bluetoothAdapter.isEnabled) {
            val intent = Intent()
            // MainActivity reads the device back from the result extras under this same
            // string-resource key.
            intent.putExtra(getString(R.string.key_mainviewmodel_device), device)
            setResult(Activity.RESULT_OK, intent)
            finish()
        } else {
            // The user stays on this screen, because no result handling is overridden here, so a
            // device must be tapped again once Bluetooth is on.
            val enableBTIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(enableBTIntent, 10)
        }
    }
}
