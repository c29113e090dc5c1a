/*
 * Shared codes for the Bluetooth link: one-letter command strings, integer device-state values and
 * the socket UUID, all held as companion constants so callers need no instance.
 */
package com.weltenex.mpscl.util

import java.util.UUID

interface BluetoothConstants {
    /**
     * Command codes are one-character strings, each distinct.
     */
    interface Contract {
        companion object {
            const val Speed = "V"
            const val DisplayingMode = "F"
            const val Visibilities = "B"
            const val DateTime = "A"
            const val Brightness = "D"
            const val Request = "R"
            const val CurrentView = "P"
            const val Colours = "C"
            const val Message = "M"
            const val OnFeedbackReceived = "S"
            const val TimeFormat = "H"
            const val OnPinStatusReceived = "J"
            const val Power = "E"
        }
    }

    /**
     * State codes run from 0 to 6, one value per state.
     */
    interface DeviceState {
        companion object {
            const val Disconnected = 0
            const val Connected = 1
            const val DisplayConnected = 2
            const val ConnectionFailed = 3
            const val InvalidPassword = 4
            const val InvalidDevice = 5
            const val DataReceived = 6
        }
    }

    companion object {
        /**
         * Standard Serial Port Profile UUID, used for RFCOMM serial connections.
         */
        val MY_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        val MESSAGE_READ = 0
    }
}
