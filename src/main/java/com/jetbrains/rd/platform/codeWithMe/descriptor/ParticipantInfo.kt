/*
 * Holds one participant's user, host, timestamp, version, enabled flag and priority, and writes
 * them to a binary stream.
 */
package com.jetbrains.rd.platform.codeWithMe.descriptor

import java.io.DataOutput
import java.util.Date

data class ParticipantInfo(
        val userName : String,
        val hostName : String,
        val timestamp : Date?,
        val version : Int,
        val enabled : Boolean,
        val priority : Int
) {
    companion object

    /**
     * Writes priority first rather than in constructor order, so any reader must consume the
     * fields in exactly this sequence.
     */
    fun write(out: DataOutput) {
        out.writeInt(priority)
        out.writeUTF(userName)
        out.writeUTF(hostName)
        out.writeInt(ProductDescriptor.encodeDate(timestamp))
        out.writeInt(version)
        out.writeBoolean(enabled)
    }
}
