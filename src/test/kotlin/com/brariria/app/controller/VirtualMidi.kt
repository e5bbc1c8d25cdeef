/*
 * Stands in for a MIDI controller by acting as a MidiDeviceProvider that shows two devices with
 * one name: one that only transmits and one that only receives. A test calls play to push a short
 * message into whatever receiver the app attached to the input device's transmitter, and reads
 * sent for the bytes the app wrote to the output device. The devices and the sent list sit in the
 * companion object, so every provider instance shares them, and what one test records is still
 * there for the next.
 */
package com.brariria.app.controller

import java.util.concurrent.CopyOnWriteArrayList
import javax.sound.midi.MidiDevice
import javax.sound.midi.MidiMessage
import javax.sound.midi.Receiver
import javax.sound.midi.ShortMessage
import javax.sound.midi.Transmitter
import javax.sound.midi.spi.MidiDeviceProvider

/**
 * A controller plugged in for the tests, as a MIDI driver shows one: a device to read from and one
 * to write to, both named [NAME]. [play] sends a message from the controller; [sent] keeps what
 * reached it.
 */
class VirtualMidi : MidiDeviceProvider() {
    override fun getDeviceInfo(): Array<MidiDevice.Info> = arrayOf(IN.deviceInfo, OUT.deviceInfo)

    /**
     * Matches by identity, so any info other than the input's, including one this provider never
     * gave out, yields the output device.
     */
    override fun getDevice(info: MidiDevice.Info): MidiDevice = if (info === IN.deviceInfo) IN else OUT

    private class Info(name: String) : MidiDevice.Info(name, "test", "virtual controller", "1")

    private class Device(private val info: Info, val from: Boolean) : MidiDevice {
        @Volatile var open = false
        @Volatile var target: Receiver? = null

        override fun getDeviceInfo() = info
        override fun open() { open = true }
        override fun close() { open = false }
        override fun isOpen() = open
        override fun getMicrosecondPosition() = -1L
        /**
         * In javax.sound.midi, -1 means no limit and 0 means none, so the input device offers only
         * transmitters and the output device offers only receivers.
         */
        override fun getMaxReceivers() = if (from) 0 else -1
        override fun getMaxTransmitters() = if (from) -1 else 0
        override fun getReceivers(): List<Receiver> = emptyList()
        override fun getTransmitters(): List<Transmitter> = emptyList()

        override fun getReceiver(): Receiver = object : Receiver {
            // Keeps only the first length bytes of the message's buffer, the part that holds the
            // message itself.
            override fun send(message: MidiMessage, timeStamp: Long) { sent += message.message.copyOf(message.length) }
            override fun close() {}
        }

        override fun getTransmitter(): Transmitter = object : Transmitter {
            // Only the last receiver set is kept, and play sends to it.
            override fun setReceiver(receiver: Receiver?) { target = receiver }
            override fun getReceiver() = target
            override fun close() {}
        }
    }

    companion object {
        const val NAME = "Generic DJ"
        private val IN = Device(Info(NAME), from = true)
        private val OUT = Device(Info(NAME), from = false)
        val sent = CopyOnWriteArrayList<ByteArray>()

        fun play(status: Int, number: Int, value: Int) {
            // Throws until the app has set a receiver on the input device's transmitter, so a test
            // must let the app open the controller first. A time stamp of -1 means the message has
            // none.
            IN.target!!.send(ShortMessage(status, number, value), -1)
        }
    }
}
