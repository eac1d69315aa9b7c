/*
 * Talks to an ssh agent over a Unix domain socket, opening a new connection for each request. A
 * request is sent as a 4-byte big-endian length, then a command byte and its body. The reply is
 * read whole into memory using the same length prefix. The caller then checks the reply's leading
 * type byte. Strings in both directions are byte arrays prefixed with a 4-byte length.
 */
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SignRequestResult
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress

/**
 * Message type numbers of the ssh agent protocol; the identities and sign request/response pairs
 * are the ones used below.
 */
enum class SSH_AGENT_COMMAND(val value: Byte) {
    SSH_AGENT_FAILURE(5),
    SSH_AGENTC_REQUEST_IDENTITIES(11),
    SSH_AGENT_IDENTITIES_ANSWER(12),
    SSH_AGENTC_SIGN_REQUEST(13),
    SSH_AGENT_SIGN_RESPONSE(14),
    SSH_AGENTC_EXTENSION(27)
}

/** The ssh agent listening at [agentSocketPath]: each call is one request of the SSH agent protocol. */
class SshAgentConnection(private val agentSocketPath: String) {

    /** The agent's identities: pairs of public key blob and comment. */
    fun requestIdentities(): List<Pair<ByteArray, ByteArray>> {
        val reply = request(SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES) { }
        check(reply.readByte() == SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value) { "The agent did not answer with identities" }
        return List(reply.readInt()) { reply.readString() to reply.readString() }
    }

    fun sign(arg: SignRequestArg): SignRequestResult {
        val reply = request(SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST) {
            writeString(arg.keyBlob)
            writeString(arg.data)
            // The flags go out as their 32-bit pattern; toInt keeps the bits of values above
            // Int.MAX_VALUE.
            writeInt(arg.flags.toInt())
        }
        // Any other reply type, SSH_AGENT_FAILURE included, becomes a FailureSignRequestResult,
        // and the rest of the reply is not read.
        return if (reply.readByte() == SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value) SuccessSignRequestResult(reply.readString())
        else FailureSignRequestResult()
    }

    private fun request(command: SSH_AGENT_COMMAND, body: DataOutputStream.() -> Unit): DataInputStream {
        // The whole message is built first so that its length can be written ahead of it.
        val message = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeByte(command.value.toInt()); body() } }.toByteArray()
        AFUNIXSocket.connectTo(AFUNIXSocketAddress.of(File(agentSocketPath))).use { socket ->
            DataOutputStream(socket.outputStream).apply { writeInt(message.size); write(message); flush() }
            val input = DataInputStream(socket.inputStream)
            // The full reply is buffered before the socket closes, so callers parse it after the
            // connection is gone. If the agent sends fewer bytes than announced, a later read
            // throws EOFException.
            return DataInputStream(input.readNBytes(input.readInt()).inputStream())
        }
    }

    private fun DataOutputStream.writeString(bytes: ByteArray) {
        writeInt(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.readString(): ByteArray = readNBytes(readInt())
}
