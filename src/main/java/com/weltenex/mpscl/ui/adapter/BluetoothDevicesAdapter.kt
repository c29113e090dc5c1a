/*
 * Turns a list of Bluetooth devices into clickable rows, one per device, each showing its name and
 * address, and reports the tapped device to the listener. The list is read at bind time, so a
 * change made to it shows only after the adapter is notified.
 */
package com.weltenex.mpscl.ui.adapter

import android.bluetooth.BluetoothDevice
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.weltenex.mpscl.R

class BluetoothDevicesAdapter(
        private val devices: MutableList<BluetoothDevice>,
        private val listener: OnDeviceClickListener
) : RecyclerView.Adapter<BluetoothDevicesAdapter.ViewHolder>() {

    interface OnDeviceClickListener {
        fun onDeviceClick(device: BluetoothDevice)
    }

    class ViewHolder(val item: View) : RecyclerView.ViewHolder(item)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_bluetooth_device, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]
        holder.item.findViewById<TextView>(R.id.textViewDeviceName).text = device.name
        holder.item.findViewById<TextView>(R.id.textViewDeviceAddress).text = device.address
        // Set again on every bind, so a recycled row reports the device it now shows, not the one
        // it was created for.
        holder.item.setOnClickListener { listener.onDeviceClick(device) }
    }

    override fun getItemCount(): Int {
        return devices.size
    }
}
