/*
 * Holds product metadata, participant entries and bit flags, and serializes them in a fixed field
 * order into a Base64 string.
 */
package com.jetbrains.rd.platform.codeWithMe.descriptor

import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.util.Base64
import java.util.Date

data class ProductDescriptor(
  val name: String,
  val label: String,
  val timestamp: Date?,
  val level: Int,
  val entries: List<ParticipantInfo>,
  val flags: Int,
) {
  /**
   * True if any bit of flagMask is set, e.g. flags 5 with mask 4 gives true.
   */
  fun hasFlag(flagMask: Int): Boolean = (flags and flagMask) != 0

  fun encodeBase64(): String {
    val stream = ByteArrayOutputStream()
    writeTo(DataOutputStream(stream))
    return String(Base64.getEncoder().encode(stream.toByteArray()), Charsets.UTF_8)
  }

  private fun writeTo(out: DataOutput) {
    out.writeInt(flags)
    out.writeUTF(name)
    out.writeUTF(label)
    out.writeInt(encodeDate(timestamp))
    out.writeInt(level)
    // The entry count precedes the entries.
    out.writeInt(entries.size)
    for (entry in entries) { entry.write(out) }
  }

  companion object {
    const val VERSION = 1

    /**
     * Milliseconds become whole seconds, e.g. 1500 gives 1; null becomes 0.
     */
    fun encodeDate(date: Date?): Int = if (date == null) 0 else (date.time / 1000).toInt()
  }
}
