/*
 * Connects two CompressingByteChannel ends through a pair of NIO pipes. It checks that a single
 * buffer and then a gathering write arrive intact and in order, and that both ends count the
 * uncompressed bytes. It also checks that the wire carries far fewer bytes for repetitive data,
 * and that closing one end closes the channel beneath it.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Pipe
import java.nio.channels.ReadableByteChannel
import java.nio.channels.WritableByteChannel
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CompressingByteChannelTest {
  /**
   * Joins the read side of one pipe and the write side of the other into one ByteChannel, and adds
   * to wire the bytes that actually reach the sink.
   */
  private class Joined(val source: ReadableByteChannel, val sink: WritableByteChannel) : ByteChannel {
    var wire = 0L
    override fun read(dst: ByteBuffer) = source.read(dst)
    override fun write(src: ByteBuffer): Int = sink.write(src).also { wire += it }
    override fun isOpen() = sink.isOpen
    override fun close() { sink.close(); source.close() }
  }

  private fun readFully(channel: CompressingByteChannel, size: Int): ByteArray {
    val buffer = ByteBuffer.allocate(size)
    // Loops because a single read may return fewer bytes than asked for; a negative result means
    // end of stream and fails the check.
    while (buffer.hasRemaining()) check(channel.read(buffer) >= 0)
    return buffer.array()
  }

  @Test
  fun `bytes written at one end come out of the other, compressed on the wire`() {
    val toB = Pipe.open()
    val toA = Pipe.open()
    val wireA = Joined(toA.source(), toB.sink())
    val a = CompressingByteChannel(wireA)
    val b = CompressingByteChannel(Joined(toB.source(), toA.sink()))

    val single = ByteArray(20_000) { (it % 10).toByte() }
    // Writes on another thread because a pipe's buffer is bounded, so a blocking write could stall
    // until the test thread reads.
    val writer = Thread {
      a.write(ByteBuffer.wrap(single))
      a.write(arrayOf(ByteBuffer.wrap("first ".toByteArray()), ByteBuffer.wrap("second".toByteArray())))
    }
    writer.start()
    assertArrayEquals(single, readFully(b, single.size))
    assertEquals("first second", String(readFully(b, 12)))
    writer.join()

    // 20_000 + 6 + 6 gives 20_012 uncompressed bytes, and the repeating 0..9 pattern must shrink
    // below 2_000 bytes on the wire.
    assertEquals(20_012L, a.rawBytesWritten)
    assertEquals(20_012L, b.rawBytesRead)
    assertTrue(wireA.wire < 2_000)

    a.close()
    // Joined.isOpen reports the sink's state, so this shows that close reached the channel
    // underneath.
    assertFalse(wireA.isOpen)
  }
}
