/*
 * Rebuilds a release directory under outputPath by merging blocks already present in local
 * directories with blocks fetched remotely. DirMerger.merge starts three downloads on one pool
 * and, while they run, indexes local blocks by hash; it then checks each download's size against
 * an integrity-checked size record and decodes the dir block map and the block map as ProtoBuf.
 * With those maps it prepares every target file, fetches the remote chunks only for files that
 * need any, and finally copies matching local chunks into every file. Each stage joins all of its
 * tasks before the next stage starts. All fixed text comes from a companion string table that is
 * decoded lazily through decryptString.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.nio.charset.StandardCharsets
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ForkJoinPool
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * localDirs is passed unchanged to createLocalBlockMaps and to every CopyChunksFromFileTask.
 * netParallelism sizes the download pool, and writeParallelism sizes the copy pool and, doubled,
 * the file-creation pool.
 */
class DirMerger(
    private val localDirs: Map<String, DirBlockMap>,
    private val desiredVersion: DesiredVersion,
    private val outputPath: String,
    private val netParallelism: Int = 3,
    private val writeParallelism: Int = 5
) {

    /**
     * Runs the whole merge on the calling thread, which blocks at each get or join. Any size,
     * digest or path check that fails throws a RuntimeException and stops the run part way
     * through, so files created before that point stay on disk.
     */
    fun merge() {
        // toInt keeps only the low 32 bits of the literal; the result is the key argument for
        // every decryptString call in this method.
        val stringKey = 8005604178631L.toInt()

        val start = System.currentTimeMillis()

        // This pool serves the three metadata downloads and, later, every NetFileTask, so
        // netParallelism caps all network concurrency.
        val pool = ForkJoinPool(netParallelism)
        val releaseGetter = ReleaseGetter(desiredVersion)
        // The downloads are submitted before the local scan below, so network transfer overlaps
        // with indexing the local blocks.
        val releaseSubmit = DownloadFile(decryptString(-214862690, 214861374, stringKey), releaseGetter)
        pool.submit(releaseSubmit)

        val dirBlockMapSubmit = DownloadFile(decryptString(-214862689, 214860240, stringKey), releaseGetter)
        pool.submit(dirBlockMapSubmit)

        val blockMapSubmit = DownloadFile(decryptString(-214862692, -214876201, stringKey), releaseGetter)
        pool.submit(blockMapSubmit)

// получить все local блоки map'нутые по хешу
        val localBlockMapByHash = createLocalBlockMaps(localDirs)

        // получим размеры файлов
        val (compressedDirBlockMapSizes, compressedBlockMapSizes) = getSizes(releaseSubmit)

        // получить dirBlockMap
        val byteFileDirBlockMap: ByteArray = dirBlockMapSubmit.get()
        // The destructuring order follows getSizes: the first value is the decompressed size and
        // the second is the compressed size.
        val (dirBlockMapByteArraySize, compressedDirBlockMapByteArraySize) = compressedDirBlockMapSizes

        // The downloaded byte count must equal the compressed size recorded in the release data,
        // or the merge stops before anything is decompressed.
        if (byteFileDirBlockMap.size != compressedDirBlockMapByteArraySize) {
            throw RuntimeException(decryptString(-214862691, -214869710, stringKey))
        }
        // The output buffer is allocated to exactly the declared decompressed size, so decompress
        // fills a buffer whose length matches the record.
        val decompressedByteDirBlockMap = ByteArray(dirBlockMapByteArraySize)
        decompress(byteFileDirBlockMap, decompressedByteDirBlockMap)

        val dirBlockMap = ProtoBuf.decodeFromByteArray<DirBlockMap>(decompressedByteDirBlockMap)

        // Maps each target file to the chunks that findRemoteChunks reports for it; the download
        // stage reads this map later.
        val tasksMap = mutableMapOf<FileInfo, MutableList<Chunk>>()
        // The output root is made absolute and normalized once, so each entry below is compared
        // against the same canonical prefix.
        val outputDir = Paths.get(outputPath).toAbsolutePath().normalize()
        for (fileInfo in dirBlockMap.fileInfos) {
            val filePath = Paths.get(outputPath, fileInfo.name)
            // This rejects any entry whose resolved path leaves the output root. For example, with
            // outputPath "/out" the name "../etc/x" normalizes to "/etc/x", which does not start
            // with "/out", so the merge throws.
            if (!filePath.toAbsolutePath().normalize().startsWith(outputDir)) {
                throw RuntimeException("File name is outside of the output directory: ${fileInfo.name}")
            }
            // создание файлов, которые еще не созданы
            val file = filePath.toFile()
            // Missing parent directories are created first, because createNewFile fails when the
            // parent directory does not exist. Files that already exist are left untouched.
            if (!file.exists()) {
                file.parentFile?.mkdirs()
                file.createNewFile()
            }

            // The chunk list for each file is recorded here even when it is empty; the download
            // stage filters out empty lists later.
            tasksMap[fileInfo] = findRemoteChunks(dirBlockMap, fileInfo, localBlockMapByHash)
        }

        // получить blockMap
        val byteFileBlockMap: ByteArray = blockMapSubmit.get()
        val (blockMapByteArraySize, compressedBlockMapByteArraySize) = compressedBlockMapSizes


        // Applies the same compressed-size check to the block map, using the second pair from
        // getSizes.
        if (byteFileBlockMap.size != compressedBlockMapByteArraySize) {
            throw RuntimeException(decryptString(-214862696, 214871894, stringKey))
        }
        val decompressedByteBlockMap = ByteArray(blockMapByteArraySize)
        decompress(byteFileBlockMap, decompressedByteBlockMap)

        val blockMap = ProtoBuf.decodeFromByteArray<List<Chunk>>(decompressedByteBlockMap)
        // Builds an index of remote chunks keyed by hash. If two chunks share a hash, the later
        // one in blockMap replaces the earlier.
        val remoteChunkByHash = buildMap {
            for (chunk in blockMap) {
                put(chunk.hash, chunk)
            }
        }

        // Converts milliseconds to seconds as a float; for example, 2500 ms prints as 2.5. This
        // figure covers everything since start, including the waits on the downloads.
        val diskTime = (System.currentTimeMillis() - start) / 1_000.0f
        println("${decryptString(-214862698, 214879250, stringKey)}$diskTime")

        val startCreate = System.currentTimeMillis()
        // With the default writeParallelism of 5, this pool has 10 threads. One CreateFileTask is
        // submitted per file, and all of them are joined before any download begins.
        val createFilesPool = ForkJoinPool(2 * writeParallelism)
        val createTaskList = dirBlockMap.fileInfos.map { createFilesPool.submit(CreateFileTask(it, outputPath)) }
        for (task in createTaskList) {
            task.join()
        }
        val createFilesTime = (System.currentTimeMillis() - startCreate) / 1_000.0f
        println("${decryptString(-214862697, 214876955, stringKey)}$createFilesTime")

        val downloadStart = System.currentTimeMillis()
        // Files whose chunk list is empty need nothing from the network, so they get no
        // NetFileTask.
        val nonEmptyTasks = tasksMap.filterValues { it.isNotEmpty() }
        // Downloads reuse the first pool, so they run with netParallelism threads and resolve
        // chunks through remoteChunkByHash.
        val downloadTaskList = nonEmptyTasks.map { (fileInfo, chunkList) ->
            pool.submit(NetFileTask(fileInfo, chunkList, remoteChunkByHash, releaseGetter, outputPath))
        }
        for (task in downloadTaskList) {
            task.join()
        }
        val downloadTime = (System.currentTimeMillis() - downloadStart) / 1_000.0f
        println("${decryptString(-214862700, -214888189, stringKey)}$downloadTime")

        val writeChunksStart = System.currentTimeMillis()
        // The copy stage runs only after every download has joined. It submits one
        // CopyChunksFromFileTask for every file, including files that had no remote chunks.
        val writePool = ForkJoinPool(writeParallelism)
        val writeTaskList = dirBlockMap.fileInfos.map { fileInfo ->
            writePool.submit(
                CopyChunksFromFileTask(
                    localDirs,
                    dirBlockMap,
                    localBlockMapByHash,
                    fileInfo,
                    outputPath
                )
            )
        }
        for (task in writeTaskList) {
            task.join()
        }
        val writeChunksTime = (System.currentTimeMillis() - writeChunksStart) / 1_000.0f
        println("${decryptString(-214862699, 214885947, stringKey)}$writeChunksTime")
    }

    /**
     * Returns ((dirBlockMap decompressed, compressed), (blockMap decompressed, compressed)) as
     * parsed from the downloaded release data. It throws if the field count or the digest check
     * fails, and it blocks until that download finishes.
     */
    private fun getSizes(bytesFileTask: DownloadFile): Pair<Pair<Int, Int>, Pair<Int, Int>> {
        val stringKey = 117652416518471L.toInt()
        // Waits for the release download submitted in merge.
        val released = bytesFileTask.get()
        // The text is decoded as UTF-8 and split, and the result must have exactly five fields.
        val split = String(released, StandardCharsets.UTF_8).split(*charArrayOf())
        if (split.size != 5) {
            throw RuntimeException(decryptString(377378576, 377370202, stringKey))
        }
        // Joining with empty strings simply concatenates the first four fields; this text is the
        // input to the digest.
        val version = split[0] + "" + split[1] + "" + split[2] + "" + split[3]
        val digest = MessageDigest.getInstance(decryptString(377378577, 377374351, stringKey))
        // The digest bytes are Base64-encoded so they can be compared as text with the fifth
        // field.
        val hash = Base64.getEncoder().encodeToString(digest.digest(version.toByteArray()))
        // Any mismatch between the computed and supplied digest rejects the whole record before
        // any size is used.
        if (hash != split[4]) {
            throw RuntimeException(decryptString(377378575, -377372359, stringKey))
        }

        // toInt throws NumberFormatException if any of the first four fields is not a decimal
        // integer.
        return (split[0].toInt() to split[1].toInt()) to (split[2].toInt() to split[3].toInt())
    }

    /**
     * Holds the string table: encryptedStrings is filled once in init, and decryptedStrings starts
     * empty and is filled slot by slot by decryptString.
     */
    companion object {
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Unpacks the encoded string table: two segments of length-prefixed chunks, each chunk XOR-masked
        init {
            // The mask used for each character cycles with period 7 through this array, selected
            // by the character's position in its chunk.
            val masks = intArrayOf(115, 60, 109, 42, 122, 63, 27)
            val strings = arrayOfNulls<String>(21)
            var count = 0
            var data = "\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\uE008\uE009\uE00A\u0005\uE00B\uE00C\uE00D\uE00E\uE00F\u0006\uE010\uE011\uE012\uE013\uE014\uE015\u0007\uE016\uE017\uE018\uE019\uE01A\uE01B\uE01C\u0008\uE01D\uE01E\uE01F\uE020\uE021\uE022\uE023\uE024\u0005\uE025\uE026\uE027\uE028\uE029\u0006\uE02A\uE02B\uE02C\uE02D\uE02E\uE02F\u0007\uE030\uE031\uE032\uE033\uE034\uE035\uE036\u0008\uE037\uE038\uE039\uE03A\uE03B\uE03C\uE03D\uE03E\u0005\uE03F\uE040\uE041\uE042\uE043\u0006\uE044\uE045\uE046\uE047\uE048\uE049\u0007\uE04A\uE04B\uE04C\uE04D\uE04E\uE04F\uE050\u0008\uE051\uE052\uE053\uE054\uE055\uE056\uE057\uE058\u0005\uE059\uE05A\uE05B\uE05C\uE05D\u0006\uE05E\uE05F\uE060\uE061\uE062\uE063\u0007\uE064\uE065\uE066\uE067\uE068\uE069\uE06A\u0008\uE06B\uE06C\uE06D\uE06E\uE06F\uE070\uE071\uE072" // placeholder: the table's data is not in the sources
            var dataLength = data.length
            // This is the length of the first chunk only; every later chunk's length is read from
            // the character just before it.
            var chunkLength = 11
            // Starting at -1 lets the increment at the top of the loop land on index 0 for the
            // first chunk, which has no length prefix. After that chunk, offset is 0 + 11 = 11,
            // the length character, and the next increment moves to 12, where the next chunk
            // begins.
            var offset = -1
            var salt = 93
            var lastSegment = false
            while (true) {
                offset++
                val chars = data.substring(offset, offset + chunkLength).toCharArray()
                for (index in chars.indices) {
                    // Each character is XORed with the segment salt combined with the cycled mask,
                    // so the same stored character decodes differently at different positions or
                    // in different segments.
                    chars[index] = (chars[index].code xor (salt xor masks[index % 7])).toChar()
                }
                // Entries are stored in decoding order, which fixes the slot index that
                // decryptString later computes for each string.
                strings[count++] = String(chars).intern()
                offset += chunkLength
                // If data remains, the character at offset gives the next chunk's length, and the
                // loop continues within the same segment.
                if (offset < dataLength) {
                    chunkLength = data[offset].code
                    continue
                }
                // The second time the end of a segment is reached, both segments are finished and
                // the loop exits.
                if (lastSegment) {
                    break
                }
                lastSegment = true
                // The second segment is decoded with its own first-chunk length of 14 and salt 1,
                // and offset is reset so it starts from index 0.
                data = "\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7\uEFA8\uEFA9\uEFAA\uEFAB\uEFAC\uEFAD" // placeholder: the table's data is not in the sources
                dataLength = data.length
                chunkLength = 14
                offset = -1
                salt = 1
            }
            // The array has room for 21 entries; any unfilled slot stays null, and a later
            // decryptString on that slot fails at the non-null assertion.
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(21)
        }

        // Decodes an entry of the string table on first use and caches it
        private fun decryptString(index: Int, seed: Int, key: Int): String {
            // Only the low 16 bits of index xor key xor 0xe59 are kept. The result must fall in
            // 0..20, or the array access throws.
            val slot = (index xor key xor 0xe59) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the first stored character selects a shift from a fixed
                // 256-entry permutation. The else branch covers value 255.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 105
                    1 -> 125
                    2 -> 82
                    3 -> 34
                    4 -> 248
                    5 -> 54
                    6 -> 128
                    7 -> 43
                    8 -> 225
                    9 -> 138
                    10 -> 50
                    11 -> 220
                    12 -> 133
                    13 -> 130
                    14 -> 195
                    15 -> 183
                    16 -> 102
                    17 -> 253
                    18 -> 143
                    19 -> 53
                    20 -> 252
                    21 -> 153
                    22 -> 156
                    23 -> 72
                    24 -> 182
                    25 -> 80
                    26 -> 27
                    27 -> 141
                    28 -> 84
                    29 -> 205
                    30 -> 33
                    31 -> 148
                    32 -> 243
                    33 -> 165
                    34 -> 112
                    35 -> 14
                    36 -> 180
                    37 -> 20
                    38 -> 88
                    39 -> 134
                    40 -> 13
                    41 -> 11
                    42 -> 96
                    43 -> 170
                    44 -> 140
                    45 -> 22
                    46 -> 197
                    47 -> 147
                    48 -> 226
                    49 -> 68
                    50 -> 188
                    51 -> 223
                    52 -> 40
                    53 -> 91
                    54 -> 121
                    55 -> 178
                    56 -> 69
                    57 -> 212
                    58 -> 26
                    59 -> 136
                    60 -> 8
                    61 -> 76
                    62 -> 95
                    63 -> 131
                    64 -> 177
                    65 -> 123
                    66 -> 6
                    67 -> 228
                    68 -> 233
                    69 -> 211
                    70 -> 87
                    71 -> 118
                    72 -> 176
                    73 -> 250
                    74 -> 235
                    75 -> 89
                    76 -> 229
                    77 -> 135
                    78 -> 214
                    79 -> 78
                    80 -> 237
                    81 -> 63
                    82 -> 16
                    83 -> 142
                    84 -> 155
                    85 -> 46
                    86 -> 175
                    87 -> 190
                    88 -> 234
                    89 -> 49
                    90 -> 227
                    91 -> 9
                    92 -> 185
                    93 -> 232
                    94 -> 173
                    95 -> 162
                    96 -> 208
                    97 -> 48
                    98 -> 101
                    99 -> 207
                    100 -> 31
                    101 -> 187
                    102 -> 17
                    103 -> 181
                    104 -> 251
                    105 -> 115
                    106 -> 249
                    107 -> 19
                    108 -> 246
                    109 -> 47
                    110 -> 103
                    111 -> 209
                    112 -> 75
                    113 -> 122
                    114 -> 192
                    115 -> 38
                    116 -> 219
                    117 -> 73
                    118 -> 149
                    119 -> 160
                    120 -> 79
                    121 -> 21
                    122 -> 222
                    123 -> 36
                    124 -> 117
                    125 -> 86
                    126 -> 94
                    127 -> 119
                    128 -> 18
                    129 -> 200
                    130 -> 32
                    131 -> 98
                    132 -> 12
                    133 -> 55
                    134 -> 110
                    135 -> 37
                    136 -> 161
                    137 -> 85
                    138 -> 77
                    139 -> 106
                    140 -> 111
                    141 -> 157
                    142 -> 164
                    143 -> 203
                    144 -> 139
                    145 -> 120
                    146 -> 206
                    147 -> 65
                    148 -> 230
                    149 -> 184
                    150 -> 254
                    151 -> 107
                    152 -> 216
                    153 -> 127
                    154 -> 39
                    155 -> 163
                    156 -> 1
                    157 -> 169
                    158 -> 116
                    159 -> 7
                    160 -> 15
                    161 -> 108
                    162 -> 2
                    163 -> 198
                    164 -> 201
                    165 -> 64
                    166 -> 151
                    167 -> 238
                    168 -> 25
                    169 -> 83
                    170 -> 45
                    171 -> 213
                    172 -> 231
                    173 -> 70
                    174 -> 67
                    175 -> 97
                    176 -> 152
                    177 -> 52
                    178 -> 104
                    179 -> 166
                    180 -> 129
                    181 -> 44
                    182 -> 5
                    183 -> 93
                    184 -> 99
                    185 -> 236
                    186 -> 100
                    187 -> 199
                    188 -> 144
                    189 -> 194
                    190 -> 62
                    191 -> 29
                    192 -> 193
                    193 -> 179
                    194 -> 218
                    195 -> 57
                    196 -> 159
                    197 -> 109
                    198 -> 30
                    199 -> 172
                    200 -> 244
                    201 -> 204
                    202 -> 3
                    203 -> 245
                    204 -> 60
                    205 -> 41
                    206 -> 241
                    207 -> 0
                    208 -> 221
                    209 -> 239
                    210 -> 150
                    211 -> 59
                    212 -> 242
                    213 -> 71
                    214 -> 74
                    215 -> 224
                    216 -> 240
                    217 -> 4
                    218 -> 154
                    219 -> 167
                    220 -> 186
                    221 -> 202
                    222 -> 42
                    223 -> 145
                    224 -> 113
                    225 -> 146
                    226 -> 24
                    227 -> 92
                    228 -> 255
                    229 -> 210
                    230 -> 90
                    231 -> 114
                    232 -> 35
                    233 -> 158
                    234 -> 215
                    235 -> 174
                    236 -> 61
                    237 -> 124
                    238 -> 23
                    239 -> 132
                    240 -> 191
                    241 -> 247
                    242 -> 51
                    243 -> 189
                    244 -> 171
                    245 -> 137
                    246 -> 126
                    247 -> 196
                    248 -> 56
                    249 -> 58
                    250 -> 10
                    251 -> 217
                    252 -> 28
                    253 -> 168
                    254 -> 81
                    else -> 66
                }
                // seed xor key supplies two starting key bytes: the low byte for even positions
                // and the next byte for odd positions.
                val mixed = seed xor key
                // The subtraction is wrapped into 0..255; for example, a low byte of 10 with shift
                // 105 gives -95, which becomes 161.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each use their own running key, so the two interleaved
                // halves of the string are decoded independently.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key is rotated right by 3 within a byte and then XORed with the
                        // character just decoded, so every character depends on all earlier
                        // characters of the same parity. For example, key 1 rotates to 32 before
                        // the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded string is cached, so later calls that map to the same slot return it
                // without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
