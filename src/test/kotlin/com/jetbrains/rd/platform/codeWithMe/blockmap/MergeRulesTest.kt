/*
 * Rebuilds a file from block-map pieces and compares it byte for byte, and checks decompress
 * against the JDK's Deflater. The wanted file shares its first half with a local file, so some
 * chunks are copied locally and the rest come from a release folder read through a file: URL. The
 * tasks run in order: create the file at full size, write the remote chunks, then copy the local
 * ones.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import com.jetbrains.rd.platform.codeWithMe.blockmap.misc.decompress
import java.io.File
import java.nio.file.Path
import java.util.zip.Deflater
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MergeRulesTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `a file is rebuilt byte for byte from local chunks and chunks downloaded from the release`() {
    val random = Random(3)
    val head = random.nextBytes(30_000)
    // Sharing the first 30,000 bytes gives both files the same leading chunks. That is what lets
    // the assertion below find some, but not all, chunks remote.
    val wanted = head + random.nextBytes(30_000)
    val local = tmp.resolve("local").toFile().apply { mkdirs() }
    File(local, "old.bin").writeBytes(head)
    val desired = tmp.resolve("desired").toFile().apply { mkdirs() }
    File(desired, "app.bin").writeBytes(wanted)

    val localDirs = mapOf(local.path to createDirBlockMap(local.path))
    val dirBlockMap = createDirBlockMap(desired.path)
    val fileInfo = dirBlockMap.fileInfos.single()
    val localByHash = createLocalBlockMaps(localDirs)
    val remote = findRemoteChunks(dirBlockMap, fileInfo, localByHash)
    assertTrue(remote.isNotEmpty() && remote.size < fileInfo.chunks.size)
    assertTrue(remote.none { it.hash in localByHash })
    assertEquals(fileInfo.chunks.filter { it.hash !in localByHash }.map { it.hash }, remote.map { it.hash })

    // the release folder: one blob holding the remote chunks, served from a file: URL
    val release = tmp.resolve("release/7").toFile().apply { mkdirs() }
    var offset = 0L
    // Remote chunks are appended to one blob, and each records its offset within that blob.
    // getRange reads from that offset and, with no partial-content response from a file: URL,
    // skips to it.
    val remoteByHash = remote.associate { chunk ->
      val bytes = wanted.copyOfRange(chunk.offset.toInt(), chunk.offset.toInt() + chunk.size)
      File(release, "chunks").appendBytes(bytes)
      (chunk.hash to Chunk(chunk.hash, "chunks", offset, chunk.size)).also { offset += chunk.size }
    }
    val getter = ReleaseGetter(DesiredVersion(tmp.resolve("release").toUri().toString(), "7"))

    val output = tmp.resolve("out").toFile().apply { mkdirs() }
    // Creating the file at its final size first lets both writers fill in ranges; the length check
    // confirms the size.
    CreateFileTask(fileInfo, output.path).invoke()
    assertEquals(wanted.size.toLong(), File(output, "app.bin").length())
    NetFileTask(fileInfo, remote, remoteByHash, getter, output.path).invoke()
    CopyChunksFromFileTask(localDirs, dirBlockMap, localByHash, fileInfo, output.path).invoke()
    assertArrayEquals(wanted, File(output, "app.bin").readBytes())
    assertArrayEquals(File(release, "chunks").readBytes(), DownloadFile("chunks", getter).invoke())
  }

  @Test
  fun `decompress inflates what the JDK's Deflater compressed`() {
    val data = ByteArray(50_000) { (it % 13).toByte() }
    val deflater = Deflater().apply { setInput(data); finish() }
    // 60,000 bytes is more than this repetitive input compresses to, so one deflate call produces
    // the whole stream, and copyOf trims it to the bytes written.
    val compressed = ByteArray(60_000).let { it.copyOf(deflater.deflate(it)) }
    val restored = ByteArray(data.size)
    decompress(compressed, restored)
    assertArrayEquals(data, restored)
  }
}
