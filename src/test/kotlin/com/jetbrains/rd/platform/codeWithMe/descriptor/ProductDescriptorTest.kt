/*
 * Decodes the Base64 output of encodeBase64 with a DataInputStream and checks the exact field
 * order. The order is the trailing int 9, the two strings, the date in whole seconds, 3, then 2
 * for the number of participants, then each participant starting with its priority. The stream
 * must end right after the last participant.
 */
package com.jetbrains.rd.platform.codeWithMe.descriptor

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.util.Base64
import java.util.Date
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ProductDescriptorTest {
  @Test
  fun `encodes the descriptor and its participants`() {
    val descriptor = ProductDescriptor("name", "label", Date(1_700_000_000_000L), 3, listOf(
      ParticipantInfo("ann", "host-a", Date(1_600_000_000_000L), 2, true, 7),
      ParticipantInfo("bob", "host-b", null, 5, false, 1)), 9)

    val input = DataInputStream(ByteArrayInputStream(Base64.getDecoder().decode(descriptor.encodeBase64())))
    assertEquals(9, input.readInt())
    assertEquals("name", input.readUTF())
    assertEquals("label", input.readUTF())
    // Date(1_700_000_000_000L) holds milliseconds, and the stream holds 1_700_000_000, the same
    // time in seconds, as an int.
    assertEquals(1_700_000_000, input.readInt())
    assertEquals(3, input.readInt())
    assertEquals(2, input.readInt())
    for ((priority, user, host, time, version, enabled) in listOf(
      listOf(7, "ann", "host-a", 1_600_000_000, 2, true), listOf(1, "bob", "host-b", 0, 5, false))) {
      assertEquals(priority, input.readInt())
      assertEquals(user, input.readUTF())
      assertEquals(host, input.readUTF())
      assertEquals(time, input.readInt())
      assertEquals(version, input.readInt())
      assertEquals(enabled, input.readBoolean())
    }
    // read() returns -1 at the end of the stream, so no bytes may follow the last participant.
    assertEquals(-1, input.read())
  }
}

/**
 * Lets the loop destructure six values from a list, because Kotlin's List only provides component1
 * to component5.
 */
private operator fun <T> List<T>.component6() = this[5]
