/*
 * Runs a local SSH agent endpoint on a Unix domain socket and answers requests by passing them to
 * the SshAgentConnection given to the constructor. start launches a listener thread that binds at
 * socketPath, stores the server in socket and starts one handler thread per accepted client. Each
 * handler reads length-prefixed messages, dispatches on the first byte and writes a
 * length-prefixed reply. close shuts the server socket, which ends the accept loop, and waitFor
 * joins the listener thread. The companion fills a string table once at class load, and
 * decodeString turns its entries into the thread name and log texts, caching each result.
 */
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.model.FailureSignRequestResult
import com.jetbrains.codeWithMe.model.SignRequestArg
import com.jetbrains.codeWithMe.model.SuccessSignRequestResult
import org.newsclub.net.unix.AFUNIXServerSocket
import org.newsclub.net.unix.AFUNIXSocket
import org.newsclub.net.unix.AFUNIXSocketAddress
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.net.ServerSocket
import java.net.SocketException
import java.nio.file.Paths
import java.util.UUID

/**
 * The constructor only stores the connection and builds the listener thread object; no socket is
 * bound and no thread runs until start is called.
 */
class SshAgentForwarder(private val sshRemoteAgentProxy: SshAgentConnection) {
    companion object {
        private const val UNIX_PATH_MAX = 104
        /**
         * decodedStrings holds the raw parts in the order unpackStrings produces them, and
         * decodeCache holds the finished string for each slot, filled lazily by decodeString. Both
         * have 19 slots, and any index outside 0..18 throws.
         */
        private val decodedStrings = arrayOfNulls<String?>(19)
        private val decodeCache = arrayOfNulls<String?>(19)

        // Unpacks the packed string table; each part is preceded by its length.
        private fun unpackStrings() {
            // count is the next free slot in decodedStrings; parts from both tables are stored one
            // after another in table order.
            var count = 0
            var packed = "\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\uE008\uE009\uE00A\uE00B\uE00C\uE00D\uE00E\uE00F\u0005\uE010\uE011\uE012\uE013\uE014\u0006\uE015\uE016\uE017\uE018\uE019\uE01A\u0007\uE01B\uE01C\uE01D\uE01E\uE01F\uE020\uE021\u0008\uE022\uE023\uE024\uE025\uE026\uE027\uE028\uE029\u0005\uE02A\uE02B\uE02C\uE02D\uE02E\u0006\uE02F\uE030\uE031\uE032\uE033\uE034\u0007\uE035\uE036\uE037\uE038\uE039\uE03A\uE03B\u0008\uE03C\uE03D\uE03E\uE03F\uE040\uE041\uE042\uE043\u0005\uE044\uE045\uE046\uE047\uE048\u0006\uE049\uE04A\uE04B\uE04C\uE04D\uE04E\u0007\uE04F\uE050\uE051\uE052\uE053\uE054\uE055\u0008\uE056\uE057\uE058\uE059\uE05A\uE05B\uE05C\uE05D\u0005\uE05E\uE05F\uE060\uE061\uE062\u0006\uE063\uE064\uE065\uE066\uE067\uE068\u0007\uE069\uE06A\uE06B\uE06C\uE06D\uE06E\uE06F\u0008\uE070\uE071\uE072\uE073\uE074\uE075\uE076\uE077" // placeholder: the table's data is not in the sources
            var packedLength = packed.length
            var partLength = 16
            // position starts at -1 because the loop increments it before each read. The first
            // pass reads chars 0..15 (partLength 16), position then becomes 16, the char there
            // gives the next length, and the next pass starts at 17, skipping that length char.
            var position = -1
            // partKey is combined with a mask that repeats every seven characters. For k = 0 the
            // mask is 40, so the character is xored with 92 xor 40 = 116, and k = 7 uses the same
            // value again.
            var partKey = 92
            // lastPart records that the second table is being read, so reaching its end stops the
            // loop instead of loading another table.
            var lastPart = false
            while (true) {
                position++
                val chars = packed.substring(position, position + partLength).toCharArray()
                var k = 0
                do {
                    val mask = when (k % 7) {
                        0 -> 40
                        1 -> 126
                        2 -> 52
                        3 -> 108
                        4 -> 36
                        5 -> 15
                        else -> 117
                    }
                    chars[k] = (chars[k].code xor (partKey xor mask)).toChar()
                    k++
                } while (k < chars.size)
                // Parts are stored here still encoded; decodeString applies a second, per-slot
                // layer before any text is used.
                decodedStrings[count++] = String(chars).intern()
                position += partLength
                // While position is still inside the table, the char at position is the next
                // part's length, and the position++ at the top of the loop steps past it.
                if (position < packedLength) {
                    partLength = packed[position].code
                    continue
                }
                if (lastPart) break
                // The second table has its own key of 24, and its first part has length 34
                // ('"'.code). position is reset to -1, so reading starts at index 0.
                packed = "\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7\uEFA8\uEFA9\uEFAA\uEFAB\uEFAC\uEFAD\uEFAE\uEFAF\uEFB0\uEFB1\uEFB2\uEFB3\uEFB4\uEFB5\uEFB6\uEFB7\uEFB8\uEFB9\uEFBA\uEFBB\uEFBC\uEFBD\uEFBE\uEFBF\uEFC0\uEFC1" // placeholder: the table's data is not in the sources
                packedLength = packed.length
                partLength = '"'.code
                position = -1
                partKey = 24
                lastPart = true
            }
        }

        /**
         * Runs at class load, before any instance exists, so decodedStrings is filled before the
         * constructor builds the thread name from it.
         */
        init {
            unpackStrings()
        }

        internal val logger: Logger = Logger.getInstance(SshAgentForwarder::class.java)

        private fun decodeString(slot: Int, seed: Int, key: Int): String {
            // slot and key are xored with a fixed constant and cut to 16 bits to pick the slot.
            // Every caller's pair must land in 0..18, or the array access throws.
            val index = (slot xor key xor 27116) and 0xFFFF
            // Later calls for a slot that has already been decoded return the cached interned
            // string without decoding again.
            return if (decodeCache[index] != null) decodeCache[index]!!
            else {
                val chars = decodedStrings[index]!!.toCharArray()
                // The shift comes from the low byte of the part's first raw character, mapped
                // through a fixed 256-entry substitution; the else branch covers the value 255.
                val shift = when (chars[0].code and 255) {
                    0 -> 145
                    1 -> 250
                    2 -> 194
                    3 -> 181
                    4 -> 193
                    5 -> 155
                    6 -> 239
                    7 -> 233
                    8 -> 212
                    9 -> 202
                    10 -> 60
                    11 -> 242
                    12 -> 190
                    13 -> 55
                    14 -> 192
                    15 -> 168
                    16 -> 243
                    17 -> 189
                    18 -> 3
                    19 -> 79
                    20 -> 157
                    21 -> 16
                    22 -> 223
                    23 -> 228
                    24 -> 114
                    25 -> 215
                    26 -> 128
                    27 -> 5
                    28 -> 25
                    29 -> 85
                    30 -> 31
                    31 -> 36
                    32 -> 161
                    33 -> 174
                    34 -> 238
                    35 -> 88
                    36 -> 131
                    37 -> 30
                    38 -> 64
                    39 -> 107
                    40 -> 28
                    41 -> 172
                    42 -> 186
                    43 -> 170
                    44 -> 249
                    45 -> 61
                    46 -> 199
                    47 -> 139
                    48 -> 54
                    49 -> 125
                    50 -> 98
                    51 -> 39
                    52 -> 44
                    53 -> 160
                    54 -> 97
                    55 -> 90
                    56 -> 104
                    57 -> 224
                    58 -> 0
                    59 -> 179
                    60 -> 232
                    61 -> 227
                    62 -> 74
                    63 -> 143
                    64 -> 12
                    65 -> 146
                    66 -> 140
                    67 -> 111
                    68 -> 246
                    69 -> 195
                    70 -> 248
                    71 -> 19
                    72 -> 105
                    73 -> 4
                    74 -> 91
                    75 -> 217
                    76 -> 50
                    77 -> 48
                    78 -> 40
                    79 -> 164
                    80 -> 118
                    81 -> 45
                    82 -> 219
                    83 -> 2
                    84 -> 240
                    85 -> 252
                    86 -> 200
                    87 -> 116
                    88 -> 123
                    89 -> 18
                    90 -> 226
                    91 -> 144
                    92 -> 22
                    93 -> 87
                    94 -> 95
                    95 -> 141
                    96 -> 163
                    97 -> 167
                    98 -> 171
                    99 -> 102
                    100 -> 254
                    101 -> 120
                    102 -> 53
                    103 -> 213
                    104 -> 208
                    105 -> 62
                    106 -> 183
                    107 -> 59
                    108 -> 209
                    109 -> 34
                    110 -> 137
                    111 -> 136
                    112 -> 17
                    113 -> 129
                    114 -> 38
                    115 -> 68
                    116 -> 204
                    117 -> 203
                    118 -> 1
                    119 -> 101
                    120 -> 210
                    121 -> 109
                    122 -> 15
                    123 -> 99
                    124 -> 77
                    125 -> 83
                    126 -> 41
                    127 -> 175
                    128 -> 222
                    129 -> 151
                    130 -> 23
                    131 -> 126
                    132 -> 47
                    133 -> 196
                    134 -> 176
                    135 -> 230
                    136 -> 211
                    137 -> 106
                    138 -> 29
                    139 -> 165
                    140 -> 49
                    141 -> 70
                    142 -> 110
                    143 -> 142
                    144 -> 78
                    145 -> 94
                    146 -> 197
                    147 -> 220
                    148 -> 57
                    149 -> 253
                    150 -> 182
                    151 -> 21
                    152 -> 10
                    153 -> 113
                    154 -> 71
                    155 -> 214
                    156 -> 198
                    157 -> 133
                    158 -> 119
                    159 -> 80
                    160 -> 42
                    161 -> 52
                    162 -> 152
                    163 -> 221
                    164 -> 9
                    165 -> 150
                    166 -> 33
                    167 -> 177
                    168 -> 148
                    169 -> 251
                    170 -> 32
                    171 -> 20
                    172 -> 162
                    173 -> 235
                    174 -> 207
                    175 -> 56
                    176 -> 76
                    177 -> 231
                    178 -> 24
                    179 -> 86
                    180 -> 225
                    181 -> 149
                    182 -> 206
                    183 -> 6
                    184 -> 92
                    185 -> 127
                    186 -> 173
                    187 -> 184
                    188 -> 244
                    189 -> 46
                    190 -> 166
                    191 -> 13
                    192 -> 169
                    193 -> 7
                    194 -> 130
                    195 -> 191
                    196 -> 154
                    197 -> 117
                    198 -> 241
                    199 -> 65
                    200 -> 218
                    201 -> 159
                    202 -> 188
                    203 -> 138
                    204 -> 247
                    205 -> 121
                    206 -> 63
                    207 -> 187
                    208 -> 43
                    209 -> 72
                    210 -> 51
                    211 -> 67
                    212 -> 158
                    213 -> 8
                    214 -> 14
                    215 -> 245
                    216 -> 185
                    217 -> 27
                    218 -> 124
                    219 -> 73
                    220 -> 89
                    221 -> 115
                    222 -> 37
                    223 -> 75
                    224 -> 66
                    225 -> 122
                    226 -> 112
                    227 -> 236
                    228 -> 255
                    229 -> 35
                    230 -> 11
                    231 -> 26
                    232 -> 135
                    233 -> 201
                    234 -> 134
                    235 -> 205
                    236 -> 100
                    237 -> 82
                    238 -> 96
                    239 -> 229
                    240 -> 153
                    241 -> 178
                    242 -> 108
                    243 -> 132
                    244 -> 58
                    245 -> 156
                    246 -> 216
                    247 -> 147
                    248 -> 103
                    249 -> 234
                    250 -> 180
                    251 -> 84
                    252 -> 69
                    253 -> 93
                    254 -> 237
                    else -> 81
                }
                // There are two starting keys. evenKey comes from the low byte of seed xor key and
                // oddKey from the next byte; each is reduced by shift and wrapped into 0..255, so
                // a low byte of 10 with a shift of 60 gives 10 - 60 + 256 = 206.
                val mixed = seed xor key
                var evenKey = (mixed and 255) - shift
                if (evenKey < 0) evenKey += 256
                var oddKey = ((mixed and 65535) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                // Even and odd positions use separate rolling keys. After each character its key
                // is rotated right by 3 within 8 bits and xored with the character just decoded,
                // so each output depends on the earlier ones in its lane and decoding must run
                // front to back.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 255
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 255
                    }
                }
                decodeCache[index] = String(chars).intern()
                decodeCache[index]!!
            }
        }
    }

    /**
     * Stays null until the listener thread has bound, so a close before that point has nothing to
     * close.
     */
    var socket: ServerSocket? = null
    /**
     * Guards the listener thread's write of socket.
     */
    internal val socketLock = Any()

    /**
     * The body reads socketPath, which is initialized after this property. That works only because
     * the body runs after start, once construction has finished; the thread is named from a
     * decoded table entry.
     */
    private val thread = Thread({
        val server = AFUNIXServerSocket.bindOn(AFUNIXSocketAddress.of(File(socketPath)))
        synchronized(socketLock) { socket = server }
        while (!server.isClosed) {
            // Calling close makes accept throw SocketException, which ends the loop and the
            // thread, so waitFor returns. Any other exception from bind or accept also escapes and
            // ends the thread.
            val accepted = try { server.accept() } catch (e: SocketException) { break }
            // Each client gets its own thread, so a slow request does not block accepting. use
            // closes the client socket when processAcceptedSocket returns or throws.
            Thread { accepted.use { processAcceptedSocket(it) } }.start()
        }
    }, decodeString(-1830130410 - 4697, 1830130410 + 26069, 88075064193856L.toInt()))

    /**
     * The first reader fixes a random UUID path under java.io.tmpdir. Because lazy is synchronized
     * by default, every later read, including the listener's bind, sees that same path.
     */
    val socketPath: String by lazy { socketPathInitializer() }

    /**
     * Call this once only; a second Thread.start throws IllegalThreadStateException.
     */
    fun start() {
        thread.start()
    }

    @Throws(InterruptedException::class)
    fun waitFor() {
        thread.join()
    }

    /**
     * Closes only the listening socket; handler threads for clients already accepted keep serving
     * until those clients disconnect.
     */
    fun close() {
        socket?.close()
    }

    /**
     * Creates a new UUID on every call, so calling it directly gives a different path from
     * socketPath.
     */
    private fun socketPathInitializer(): String {
        return Paths.get(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString()).toString()
    }

    /**
     * Serves one client until it disconnects or an error occurs. Each request frame is a
     * big-endian 4-byte length followed by that many bytes, the first of which is the command, and
     * each reply uses the same framing.
     */
    internal fun processAcceptedSocket(sock: AFUNIXSocket) {
        // One key shared by every decodeString call in this method.
        val key = 64964274436579L.toInt()
        sock.inputStream.use { ipt ->
            sock.outputStream.use { opt ->
                DataInputStream(ipt).use { din ->
                    DataOutputStream(opt).use { dout ->
                        while (true) {
                            try {
                                // EOF here means the client closed between requests, which is
                                // handled by the EOFException catch below.
                                val len = din.readInt()
                                if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 881, 1400876160 + 6176, key) + len)
                                // readNBytes returns fewer bytes if the stream ends early. A short
                                // message then fails during parsing with EOFException and is
                                // handled like a disconnect.
                                val message = din.readNBytes(len)
                                DataInputStream(ByteArrayInputStream(message)).use { data ->
                                    val command = data.readByte()
                                    // The reply body is built in memory first, so its length is
                                    // known before the frame header is written.
                                    ByteArrayOutputStream().use { output ->
                                        DataOutputStream(output).use { out ->
                                            when (command) {
                                                SSH_AGENT_COMMAND.SSH_AGENTC_SIGN_REQUEST.value -> {
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 888, -1400876160 - -5731, key))
                                                    // A sign request body holds a length-prefixed key
                                                    // blob, then length-prefixed data, then a 32-bit
                                                    // flags word, read in that order, with the flags
                                                    // reinterpreted as unsigned.
                                                    val signRequest = SignRequestArg(data
                                                        .readNBytes(data.readInt()), data
                                                        .readNBytes(data.readInt()), data
                                                        .readInt().toUInt())
                                                    // Blocks this client's thread until the connection
                                                    // returns a result.
                                                    val signResult = sshRemoteAgentProxy.sign(signRequest)
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 891, 1400876160 + 8465, key) + signResult)
                                                    when (signResult) {
                                                        is SuccessSignRequestResult -> {
                                                            if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 892, -1400876160 - 190, key))
                                                            // A success reply is the sign response byte, the
                                                            // signature length and the signature bytes.
                                                            out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_SIGN_RESPONSE.value.toInt())
                                                            out.writeInt(signResult.signature.size)
                                                            out.write(signResult.signature)
                                                        }

                                                        is FailureSignRequestResult -> {
                                                            if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 893, -1400876160 - -2081, key))
                                                            // A failure reply is just the SSH_AGENT_FAILURE
                                                            // byte.
                                                            out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
                                                        }
                                                    }
                                                }

                                                SSH_AGENT_COMMAND.SSH_AGENTC_EXTENSION.value -> {
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 882, -1400876160 - 21230, key))
                                                    // readUTF expects a 2-byte length followed by
                                                    // modified UTF-8. The name is only logged, and every
                                                    // extension is refused with the failure byte.
                                                    val name = data.readUTF()
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 883, 1400876160 - 7010, key) + name)
                                                    out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_FAILURE.value.toInt())
                                                }

                                                SSH_AGENT_COMMAND.SSH_AGENTC_REQUEST_IDENTITIES.value -> {
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 884, -1400876160 - -9209, key))
                                                    // Errors from requestIdentities are logged and
                                                    // replaced by an empty list, so the client gets an
                                                    // answer listing zero keys instead of losing the
                                                    // connection.
                                                    runCatching {
                                                        sshRemoteAgentProxy.requestIdentities()
                                                    }.getOrElse { ex ->
                                                        logger.warn(decodeString(-1400876160 - 885, 1400876160 + 4852, key), ex)
                                                        emptyList()
                                                    }.also {
                                                        if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 887, 1400876160 + 21210, key) + it.joinToString(decodeString(-1400876160 - 886, -1400876160 - -4225, key)))
                                                    }.also { keys ->
                                                        out.writeByte(SSH_AGENT_COMMAND.SSH_AGENT_IDENTITIES_ANSWER.value.toInt())
                                                        // The answer is the answer byte, the key count, and
                                                        // then each key's length-prefixed blob and
                                                        // length-prefixed comment. With no keys the body is
                                                        // 5 bytes (1 + 4).
                                                        out.writeInt(keys.size)
                                                        keys.forEach { (publicKey, comment) ->
                                                            out.writeInt(publicKey.size)
                                                            out.write(publicKey)
                                                            out.writeInt(comment.size)
                                                            out.write(comment)
                                                        }
                                                    }
                                                }

                                                else -> {
                                                    // Unknown commands write nothing, so the reply is a
                                                    // frame of length 0 with no body, and the loop goes
                                                    // on to the next request.
                                                    if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 894, -1400876160 - 871, key) + command)
                                                }
                                            }
                                            // For example, a failure reply body is 1 byte and goes
                                            // out as 00 00 00 01 followed by that byte.
                                            val result = output.toByteArray()
                                            dout.writeInt(result.size)
                                            dout.write(result)
                                        }
                                    }
                                }
                            } catch (e: EOFException) {
                                // An EOFException from either the frame read or a truncated
                                // message ends the loop quietly, and the use blocks then close the
                                // streams.
                                if (logger.isTraceEnabled) logger.trace(decodeString(-1400876160 - 895, -1400876160 - 12024, key))
                                break
                            } catch (ex: Throwable) {
                                // Any other error is logged at error level and ends only this
                                // connection; the listener keeps accepting new clients.
                                logger.error(decodeString(-1400876160 - 896, 1400876160 + 892, key), ex)
                                break
                            }
                        }
                    }
                }
            }
        }
    }
}
