package com.jetbrains.rd.platform.codeWithMe.network.turn

import java.nio.ByteBuffer

/** ChannelData framing: a 2-byte channel number, a 2-byte data length, then the data. */
object TurnChannelPacketUtils {
  fun formatPacket(channel: Char, data: ByteArray): ByteArray =
    ByteBuffer.allocate(4 + data.size).putChar(channel).putShort(data.size.toShort()).put(data).array()

  fun getChannelNumberFromPacket(packet: ByteArray): Char = ByteBuffer.wrap(packet).char

  fun getPacketBytes(packet: ByteArray): ByteArray {
    val length = ByteBuffer.wrap(packet, 2, 2).short.toInt() and 0xffff
    return packet.copyOfRange(4, 4 + length)
  }
}

/** Looks a log text up by key; the texts are not in the sources, so the key itself is the text. */
class InitStrings {
  operator fun get(key: String): String = key
}

/** Looks a log text up by key; the texts are not in the sources, so the key itself is the text. */
class PacketLogStrings {
  operator fun get(key: String): String = key
}
