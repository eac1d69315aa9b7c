/*
 * Keeps DirBlockMap indexes on disk under a storage root, in one subdirectory per hashed directory
 * path. Each subdirectory holds the ProtoBuf-encoded index and a file with the source directory's
 * path in UTF-8. register reuses an index only while isBlockMapExists finds it no older than
 * anything under the directory; otherwise it rebuilds the map with createDirBlockMap, writes it
 * and records the path. getAllIndexes lists the subdirectories and passes each recorded path back
 * through register. Message and file-name text comes from decodeString, which reads a table filled
 * once in the companion's init.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.BufferedOutputStream
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.exists
import kotlin.io.path.notExists
import kotlin.io.path.outputStream
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

/**
 * Responsible for creating and retrieving [DirBlockMap] indexes from disk
 */
class IndexManager(private val storagePath: String) {

  /**
   * Creating the root here lets getAllIndexes list it even before the first register call.
   */
  init {
    val fsPath = Paths.get(storagePath)
    if(Files.notExists(fsPath))
      Files.createDirectories(fsPath)
  }

  /**
   * Creates a or returns an index for the given directory
   */
  fun register(dir: String): DirBlockMap {
    // isBlockMapExists deletes an outdated index as a side effect, so a false result here falls
    // through to a full rebuild.
    if(isBlockMapExists(dir))
      return get(dir)

    val path = Paths.get(dir)
    // A missing directory fails before anything is created under the storage root.
    if(Files.notExists(path))
      throw RuntimeException(
        decodeString(-747060184, -747055299, 65580602715682L.toInt()) + dir +
          decodeString(-747060183, 747070356, 65580602715682L.toInt()))

    val map = createDirBlockMap(dir)
    val indexPath = getPathToIndex(dir)
    // On a first registration the hash subdirectory does not exist yet.
    if(!indexPath.parent.exists()) {
      indexPath.parent.createDirectories()
    }
    if(Files.notExists(indexPath))
      Files.createFile(indexPath)

    // Files.newOutputStream with default options truncates an existing file, so a rebuilt index
    // replaces the old bytes instead of appending to them.
    BufferedOutputStream(Files.newOutputStream(indexPath), DEFAULT_BUFFER_SIZE).use {
      it.write(ProtoBuf.encodeToByteArray(map))
    }

    // The path file sits beside the index in the same hash directory, because only the hash names
    // that directory and getAllIndexes needs the real path back.
    val pathFile = indexPath.parent.resolve(decodeString(-747060189, -747057149, 65580602715682L.toInt()))
    if (pathFile.notExists()) {
      pathFile.createFile()
    }
    pathFile.outputStream().use { it.write(dir.toByteArray(Charsets.UTF_8)) }

    return map
  }

  /**
   * Creates [DirBlockMap] for each directory from [dirs] and returns the result in map
   */
  fun register(dirs: List<String>): Map<String, DirBlockMap> {
    // A duplicate entry in dirs is registered twice; the second call finds a fresh index and reads
    // it, and the map keeps one key.
    return dirs.associateWith { register(it) }
  }

  /**
   * Returns index for the given directory
   */
  fun get(dir: String): DirBlockMap {
    // get never rebuilds: it throws both when no index exists and when isBlockMapExists has just
    // deleted a stale one.
    if(!isBlockMapExists(dir))
      throw RuntimeException("${decodeString(-1309371872, 1309361070, 33562183809082L.toInt())}$dir")

    val indexFile = getPathToIndex(dir).toFile()
    val bytes = indexFile.inputStream().use { it.readAllBytes() }
    // The target type for decoding is taken from the declared return type, DirBlockMap.
    return ProtoBuf.decodeFromByteArray(bytes)
  }

  /**
   * Returns all indexes from disk
   */
  fun getAllIndexes(): Map<String, DirBlockMap> {
    // list() gives null when storagePath cannot be listed, and the !! turns that into an
    // exception; every entry is treated as a hash directory.
    val hashes = File(storagePath).list()!!
    return hashes.map {
      // each hash directory keeps the original directory path next to its index
      val pathFile = File(File(storagePath, it), decodeString(-747060189, -747057149, 65580602715682L.toInt()))
      val bytes = pathFile.inputStream().use { it.readAllBytes() }
      val path = String(bytes, StandardCharsets.UTF_8)
      // Going through register rebuilds any outdated index; toMap keeps one entry if two hash
      // directories record the same path.
      path to register(path)
    }.toMap()
  }

  private fun isBlockMapExists(dir: String): Boolean {
    val indexPath = getPathToIndex(dir)
    if (!indexPath.exists())
      return false

    val lastModified = Files.getLastModifiedTime(indexPath)
    // walkTopDown yields dir itself and everything beneath it, and any stops at the first entry
    // modified after the index was written.
    val indexOutdated = File(dir).walkTopDown().any {
      Files.getLastModifiedTime(it.toPath()) > lastModified
    }
    if (indexOutdated)
      Files.delete(indexPath)
    return !indexOutdated
  }

  private fun getPathToIndex(dir: String): Path {
    val hash = getPathHash(dir)
    // The index lives at storagePath/hash/ plus a decoded file name, so one directory always maps
    // to the same index path.
    return Paths.get(storagePath, hash).resolve(decodeString(-1324177139, 1324176743, 113422820508444L.toInt()))
  }

  // Strings are kept encrypted and decoded on first use.
  private companion object {
    /**
     * Applied cyclically by a character's position within its chunk, j % 7.
     */
    private val CHUNK_MASKS = intArrayOf(103, 3, 49, 27, 14, 104, 86)

    private val KEY_TABLE = intArrayOf(
      62, 55, 158, 153, 43, 149, 231, 60, 121, 188, 246, 13, 163, 85, 69, 184,
      87, 180, 196, 23, 236, 245, 217, 164, 100, 130, 49, 89, 139, 218, 249, 65,
      197, 140, 222, 47, 111, 16, 34, 97, 119, 225, 167, 220, 27, 8, 66, 239,
      226, 95, 238, 209, 255, 248, 117, 205, 127, 99, 150, 19, 136, 82, 83, 177,
      33, 67, 132, 221, 244, 174, 63, 213, 230, 31, 26, 109, 199, 76, 61, 105,
      123, 155, 250, 53, 35, 45, 124, 21, 204, 243, 162, 146, 114, 46, 96, 172,
      159, 116, 214, 84, 166, 102, 58, 1, 90, 171, 145, 77, 25, 74, 39, 240,
      80, 179, 30, 81, 71, 202, 41, 126, 148, 235, 211, 52, 18, 9, 252, 56,
      212, 6, 133, 152, 203, 210, 50, 254, 104, 128, 219, 178, 106, 183, 195, 113,
      14, 176, 142, 68, 29, 72, 5, 86, 253, 107, 110, 115, 48, 11, 198, 42,
      15, 38, 122, 251, 59, 125, 181, 37, 94, 144, 2, 10, 160, 185, 32, 143,
      7, 3, 120, 20, 141, 137, 157, 92, 168, 229, 134, 216, 73, 170, 175, 228,
      88, 182, 224, 138, 0, 135, 232, 154, 70, 193, 169, 44, 151, 233, 93, 75,
      207, 191, 22, 28, 237, 101, 242, 206, 165, 190, 91, 131, 156, 208, 227, 192,
      24, 189, 12, 17, 112, 78, 129, 64, 223, 186, 187, 4, 234, 108, 147, 79,
      51, 98, 241, 173, 36, 118, 201, 215, 57, 194, 54, 200, 103, 40, 161, 247
    )

    private val encryptedStrings: Array<String?>
    /**
     * Shares slot numbers with encryptedStrings; both hold 30 entries, so every slot must fall in
     * 0..29.
     */
    private val decodedStrings = arrayOfNulls<String>(30)

    init {
      val strings = arrayOfNulls<String>(30)
      // The count returned by the first call becomes the start of the second, so the second blob's
      // chunks land after the first's.
      val count = unpackStrings("\uE000\uE001\uE002\u0005\uE003\uE004\uE005\uE006\uE007\u0006\uE008\uE009\uE00A\uE00B\uE00C\uE00D\u0007\uE00E\uE00F\uE010\uE011\uE012\uE013\uE014\u0008\uE015\uE016\uE017\uE018\uE019\uE01A\uE01B\uE01C\u0005\uE01D\uE01E\uE01F\uE020\uE021\u0006\uE022\uE023\uE024\uE025\uE026\uE027\u0007\uE028\uE029\uE02A\uE02B\uE02C\uE02D\uE02E\u0008\uE02F\uE030\uE031\uE032\uE033\uE034\uE035\uE036\u0005\uE037\uE038\uE039\uE03A\uE03B\u0006\uE03C\uE03D\uE03E\uE03F\uE040\uE041\u0007\uE042\uE043\uE044\uE045\uE046\uE047\uE048\u0008\uE049\uE04A\uE04B\uE04C\uE04D\uE04E\uE04F\uE050\u0005\uE051\uE052\uE053\uE054\uE055\u0006\uE056\uE057\uE058\uE059\uE05A\uE05B\u0007\uE05C\uE05D\uE05E\uE05F\uE060\uE061\uE062\u0008\uE063\uE064\uE065\uE066\uE067\uE068\uE069\uE06A\u0005\uE06B\uE06C\uE06D\uE06E\uE06F\u0006\uE070\uE071\uE072\uE073\uE074\uE075\u0007\uE076\uE077\uE078\uE079\uE07A\uE07B\uE07C\u0008\uE07D\uE07E\uE07F\uE080\uE081\uE082\uE083\uE084\u0005\uE085\uE086\uE087\uE088\uE089\u0006\uE08A\uE08B\uE08C\uE08D\uE08E\uE08F\u0007\uE090\uE091\uE092\uE093\uE094\uE095\uE096\u0008\uE097\uE098\uE099\uE09A\uE09B\uE09C\uE09D\uE09E", 3, 126, strings, 0) // placeholder: the table's data is not in the sources
      unpackStrings("\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7\uEFA8", 9, 21, strings, count) // placeholder: the table's data is not in the sources
      encryptedStrings = strings
    }

    // Splits a blob of length-prefixed chunks and removes the first encryption layer of each chunk.
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      // Format: the first chunk's length is firstLength, and after each chunk one character gives
      // the next chunk's length. For example, with length 3, characters 0..2 form the chunk,
      // character 3 holds the next length and pos moves to 4.
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = blob.substring(pos, pos + length).toCharArray()
        for (j in chars.indices) {
          chars[j] = (chars[j].code xor (key xor CHUNK_MASKS[j % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        pos += length
        if (pos >= blob.length)
          return count
        length = blob[pos].code
        pos++
      }
    }

    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is masked to 16 bits and then indexes both 30-entry arrays directly.
      val slot = (index xor key xor 0xffffaa08.toInt()) and 0xffff
      val cached = decodedStrings[slot]
      if (cached != null)
        return cached

      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first encrypted character's low byte picks a shift from KEY_TABLE. The shift is
      // subtracted from each byte of seed xor key, wrapping into 0..255.
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0)
        evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0)
        oddKey += 256
      // Even and odd positions use separate running keys. After each character, the key rotates
      // right by 3 within 8 bits and XORs in the decoded character. For example, evenKey 0x10 with
      // decoded 0x41 gives (0x02 or 0x200) xor 0x41 = 0x243, which is masked to 0x43.
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Once cached, later calls for the same slot return this interned instance without decoding
      // again.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }
  }
}
