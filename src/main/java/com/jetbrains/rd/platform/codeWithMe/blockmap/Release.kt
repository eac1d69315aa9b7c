package com.jetbrains.rd.platform.codeWithMe.blockmap

import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Paths
import java.util.concurrent.RecursiveAction
import java.util.concurrent.RecursiveTask
import kotlinx.serialization.Serializable

/** The release to build: its version and the URL base (`file:` or `http:`) under which its files are served. */
data class DesiredVersion(val baseUrl: String, val version: String)

/** A chunk and where its bytes are: [offset] and [size] within [file]. */
@Serializable
data class Chunk(val hash: String, val file: String, val offset: Long, val size: Int)

/** Fetches the files of a release, whole or a byte range of one. */
class ReleaseGetter(private val desiredVersion: DesiredVersion) {
  private fun url(name: String) = URL("${desiredVersion.baseUrl.trimEnd('/')}/${desiredVersion.version}/$name")

  fun get(name: String): ByteArray = url(name).openStream().use { it.readAllBytes() }

  fun getRange(name: String, offset: Long, size: Int): ByteArray {
    val connection = url(name).openConnection()
    connection.setRequestProperty("Range", "bytes=$offset-${offset + size - 1}")
    return connection.getInputStream().use { input ->
      if ((connection as? HttpURLConnection)?.responseCode != HttpURLConnection.HTTP_PARTIAL) input.skipNBytes(offset)
      input.readNBytes(size)
    }
  }
}

/** Downloads a release file whole; [get] gives its bytes. */
class DownloadFile(private val name: String, private val releaseGetter: ReleaseGetter) : RecursiveTask<ByteArray>() {
  override fun compute(): ByteArray = releaseGetter.get(name)
}

// The chunks of a file, each with its offset in that file
private fun chunksOf(fileInfo: FileInfo, file: String): List<Chunk> {
  var offset = 0L
  return fileInfo.chunks.map { Chunk(it.hash, file, offset, it.size).also { chunk -> offset += chunk.size } }
}

/** Every chunk the local directories hold, by hash, with the local file and offset to read it from. */
fun createLocalBlockMaps(localDirs: Map<String, DirBlockMap>): Map<String, Chunk> = buildMap {
  for ((dir, blockMap) in localDirs) {
    for (fileInfo in blockMap.fileInfos) {
      chunksOf(fileInfo, File(dir, fileInfo.name).path).forEach { putIfAbsent(it.hash, it) }
    }
  }
}

/** The chunks of [fileInfo] that no local directory holds, at their offsets in the file. */
fun findRemoteChunks(dirBlockMap: DirBlockMap, fileInfo: FileInfo, localBlockMapByHash: Map<String, Chunk>): MutableList<Chunk> =
  chunksOf(fileInfo, fileInfo.name).filterTo(mutableListOf()) { it.hash !in localBlockMapByHash }

private fun writeAt(outputPath: String, name: String, offset: Long, bytes: ByteArray) {
  RandomAccessFile(Paths.get(outputPath, name).toFile(), "rw").use {
    it.seek(offset)
    it.write(bytes)
  }
}

/** Creates the file at its final size. */
class CreateFileTask(private val fileInfo: FileInfo, private val outputPath: String) : RecursiveAction() {
  override fun compute() {
    RandomAccessFile(Paths.get(outputPath, fileInfo.name).toFile(), "rw").use { it.setLength(fileInfo.size) }
  }
}

/** Downloads the file's remote chunks from the release and writes each at its place in the file. */
class NetFileTask(
  private val fileInfo: FileInfo,
  private val chunks: List<Chunk>,
  private val remoteChunkByHash: Map<String, Chunk>,
  private val releaseGetter: ReleaseGetter,
  private val outputPath: String
) : RecursiveAction() {
  override fun compute() {
    for (chunk in chunks) {
      val remote = remoteChunkByHash.getValue(chunk.hash)
      writeAt(outputPath, fileInfo.name, chunk.offset, releaseGetter.getRange(remote.file, remote.offset, remote.size))
    }
  }
}

/** Copies the file's chunks that the local directories hold to their places in the file. */
class CopyChunksFromFileTask(
  private val localDirs: Map<String, DirBlockMap>,
  private val dirBlockMap: DirBlockMap,
  private val localBlockMapByHash: Map<String, Chunk>,
  private val fileInfo: FileInfo,
  private val outputPath: String
) : RecursiveAction() {
  override fun compute() {
    for (chunk in chunksOf(fileInfo, fileInfo.name)) {
      val local = localBlockMapByHash[chunk.hash] ?: continue
      val bytes = RandomAccessFile(local.file, "r").use { file ->
        ByteArray(local.size).also { file.seek(local.offset); file.readFully(it) }
      }
      writeAt(outputPath, fileInfo.name, chunk.offset, bytes)
    }
  }
}
