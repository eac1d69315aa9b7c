/*
 * Exercises IndexManager on two temporary directories. Registering builds one block map per
 * directory, and the maps read back the same from this manager and from a fresh one on the same
 * storage. A directory with files newer than its index is rebuilt both when registered and when
 * listed. A missing directory is refused with its path in the message.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IndexManagerTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * Checks each file's map against the disk. The sizes must add up to the file's length, every
   * chunk must fit maxSize, every chunk but the last must reach minSize, and each hash must match
   * the bytes at the running offset.
   */
  private fun checkChunks(dir: File, map: DirBlockMap) {
    for (info in map.fileInfos) {
      val bytes = File(dir, info.name).readBytes()
      assertEquals(bytes.size.toLong(), info.size)
      assertEquals(bytes.size, info.chunks.sumOf { it.size })
      var offset = 0
      info.chunks.forEachIndexed { i, chunk ->
        assertTrue(chunk.size <= map.maxSize)
        // The last chunk holds whatever is left at the end of the file, so it may be shorter than
        // minSize.
        if (i < info.chunks.size - 1) assertTrue(chunk.size >= map.minSize)
        assertEquals(hashChunk(bytes, offset, offset + chunk.size), chunk.hash)
        offset += chunk.size
      }
    }
  }

  @Test
  fun `registers directories, reads them back, rebuilds outdated ones when registered or listed and refuses missing ones`() {
    // Seeded random bytes are the same on every run and big enough to cut into more than two
    // chunks. Copying them into the second directory tests that identical content cuts
    // identically.
    val shared = Random(1).nextBytes(40_000)
    val first = tmp.resolve("first").toFile().apply { mkdirs() }
    val second = tmp.resolve("second").toFile().apply { mkdirs() }
    File(first, "big.bin").writeBytes(shared)
    File(first, "sub").mkdirs()
    File(first, "sub/small.txt").writeText("hello")
    File(second, "copy.bin").writeBytes(shared)
    File(second, "other.bin").writeBytes(Random(2).nextBytes(3000))
    // A fixed old modification time makes the later edits clearly newer than the stored indexes.
    listOf(first, second).forEach { d -> d.walkTopDown().forEach { it.setLastModified(1_000_000L) } }

    val storage = tmp.resolve("storage").toString()
    val manager = IndexManager(storage)
    val maps = manager.register(listOf(first.path, second.path))

    val firstMap = maps.getValue(first.path)
    assertEquals(listOf("big.bin", "sub/small.txt"), firstMap.fileInfos.map { it.name })
    assertTrue(firstMap.fileInfos[0].chunks.size > 2)
    checkChunks(first, firstMap)
    checkChunks(second, maps.getValue(second.path))
    // the same content cuts into the same chunks
    assertEquals(firstMap.fileInfos[0].chunks, maps.getValue(second.path).fileInfos.single { it.name == "copy.bin" }.chunks)

    assertEquals(firstMap, manager.get(first.path))
    // A new manager over the same storage returns equal maps, so the indexes come from storage and
    // not only from memory.
    assertEquals(maps, IndexManager(storage).getAllIndexes())

    // the listing rebuilds an index whose directory changed after it was written
    File(second, "other.bin").writeText("changed")
    // Setting the time ten seconds ahead keeps the file newer than the index even with coarse
    // file-time resolution.
    Files.setLastModifiedTime(File(second, "other.bin").toPath(), FileTime.fromMillis(System.currentTimeMillis() + 10_000))
    // 7 is the length of "changed", which shows the entry was re-read from disk.
    assertEquals(7L, manager.getAllIndexes().getValue(second.path).fileInfos.single { it.name == "other.bin" }.size)

    File(first, "sub/small.txt").writeText("changed")
    Files.setLastModifiedTime(File(first, "sub/small.txt").toPath(), FileTime.fromMillis(System.currentTimeMillis() + 10_000))
    val rebuilt = manager.register(first.path)
    assertNotEquals(firstMap, rebuilt)
    assertEquals(7L, rebuilt.fileInfos.single { it.name == "sub/small.txt" }.size)

    val missing = tmp.resolve("missing").toString()
    val error = assertThrows<RuntimeException> { manager.register(missing) }
    assertTrue(error.message!!.contains(missing))
  }
}
