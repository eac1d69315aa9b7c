package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.Base64
import kotlinx.serialization.Serializable

/** A chunk of a file: the hash of its bytes and its size. */
@Serializable
data class ChunkInfo(val hash: String, val size: Int)

/** A file of an indexed directory: its path relative to the directory, its size and its chunks in order. */
@Serializable
data class FileInfo(val name: String, val size: Long, val chunks: List<ChunkInfo> = emptyList())

// One pseudo-random value per byte for the rolling gear hash; fixed so that the same content always cuts the same way
private val GEAR = LongArray(256).also { table ->
  var state = 0x2545F4914F6CDD1DL
  for (i in table.indices) {
    state += -0x61c8864680b583ebL
    var z = state
    z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
    z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
    table[i] = z xor (z ushr 31)
  }
}

/** Walks the files of [dir], cuts each into content-defined chunks and hashes them. */
fun createDirBlockMap(dir: String): DirBlockMap {
  val defaults = DirBlockMap()
  val root = File(dir)
  val fileInfos = root.walkTopDown().filter { it.isFile }.sortedBy { it.path }.map { file ->
    val bytes = file.readBytes()
    val chunks = cutChunks(bytes, defaults.minSize, defaults.normalSize, defaults.maxSize).map { (from, to) ->
      ChunkInfo(hashChunk(bytes, from, to), to - from)
    }
    FileInfo(file.relativeTo(root).invariantSeparatorsPath, bytes.size.toLong(), chunks)
  }.toList()
  return DirBlockMap(fileInfos, fileInfos.flatMap { it.chunks }.distinct())
}

/** A stable, file-name-safe hash of the directory's path. */
fun getPathHash(dir: String): String {
  val path = Paths.get(dir).toAbsolutePath().normalize().toString()
  return MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

internal fun hashChunk(bytes: ByteArray, from: Int, to: Int): String {
  val digest = MessageDigest.getInstance("SHA-256")
  digest.update(bytes, from, to - from)
  return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest())
}

// Cut points of a gear-hash chunker: a stricter mask below the normal size, a looser one above it, a forced cut at the maximum.
private fun cutChunks(bytes: ByteArray, minSize: Int, normalSize: Int, maxSize: Int): List<Pair<Int, Int>> {
  val bits = 31 - Integer.numberOfLeadingZeros(normalSize)
  val strictMask = (1L shl (bits + 2)) - 1
  val looseMask = (1L shl (bits - 2)) - 1
  val cuts = mutableListOf<Pair<Int, Int>>()
  var start = 0
  while (start < bytes.size) {
    var end = minOf(bytes.size, start + maxSize)
    if (end - start > minSize) {
      var hash = 0L
      var i = start + minSize
      while (i < end) {
        hash = (hash shl 1) + GEAR[bytes[i].toInt() and 0xff]
        val mask = if (i - start < normalSize) strictMask else looseMask
        if (hash and mask == 0L) {
          end = i + 1
          break
        }
        i++
      }
    }
    cuts += start to end
    start = end
  }
  return cuts
}
