package com.weltenex.mpscl.util

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Bundle
import android.os.Handler
import com.weltenex.mpscl.R
import java.io.IOException
import java.util.UUID
import kotlin.concurrent.thread

/**
 * The RFCOMM link to the display: connects off the main thread, hands every line the display sends
 * to the handler and writes commands to it.
 */
class BluetoothService(private val handler: Handler, private val listener: IBluetoothServiceListener) {

    interface IBluetoothServiceListener {
        fun onConnectionStarted(device: BluetoothDevice)
        fun onConnectionFailed(device: BluetoothDevice?)
    }

    @Volatile
    private var socket: BluetoothSocket? = null

    fun startClient(device: BluetoothDevice, uuid: UUID, context: Context) {
        stop()
        thread {
            val connected = try {
                device.createRfcommSocketToServiceRecord(uuid).apply { connect() }
            } catch (ex: IOException) {
                listener.onConnectionFailed(device)
                return@thread
            }
            socket = connected
            listener.onConnectionStarted(device)
            try {
                // Each line the display sends reaches the handler as a Bundle with the line and device.
                connected.inputStream.bufferedReader().forEachLine { line ->
                    handler.obtainMessage(BluetoothConstants.MESSAGE_READ, Bundle().apply {
                        putString(context.getString(R.string.key_mainviewmodel_message), line)
                        putParcelable(context.getString(R.string.key_mainviewmodel_device), device)
                    }).sendToTarget()
                }
            } catch (ex: IOException) {
            }
        }
    }

    fun write(text: String) {
        try {
            socket?.outputStream?.apply {
                write(text.toByteArray())
                flush()
            }
        } catch (ex: IOException) {
        }
    }

    fun stop() {
        try {
            socket?.close()
        } catch (ex: IOException) {
        }
        socket = null
    }
}
