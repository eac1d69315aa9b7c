/*
 * Wraps a byte channel so that everything written is compressed with raw deflate and everything
 * read is inflated from raw deflate, both without zlib headers. Reads and writes each go through
 * their own 64 KiB buffer and stream, and both keep a running count of uncompressed bytes. Closing
 * finishes the compressed output, then frees both codecs, then closes the wrapped channel.
 */
package com.jetbrains.rd.platform.codeWithMe.protocol

import com.intellij.openapi.diagnostic.Logger
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.ByteChannel
import java.nio.channels.Channels
import java.nio.channels.GatheringByteChannel
import java.util.concurrent.ExecutionException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

internal class CompressingByteChannel(private val underlying: ByteChannel, compressionLevel: Int = Deflater.BEST_SPEED) : ByteChannel, GatheringByteChannel {
  private val inflater = Inflater(true)
  private val inflateStream = InflaterInputStream(Channels.newInputStream(underlying), inflater, 65536)
  private val deflater = Deflater(compressionLevel, true)
  /**
   * Sync-flush mode makes each flush push all pending compressed bytes to the wrapped channel, so
   * the peer can inflate them without waiting.
   */
  private val deflateStream = DeflaterOutputStream(Channels.newOutputStream(underlying), deflater, 65536, true)
  private val readBuffer = ByteArray(65536)
  private val writeBuffer = ByteArray(65536)

  /**
   * Counts uncompressed bytes, not bytes on the wire.
   */
  var rawBytesWritten = 0L
    private set

  var rawBytesRead = 0L
    private set

  override fun close() {
    try {
      // Finishing has to come before deflater.end(), because it still uses the deflater.
      deflateStream.finish()
    }
    catch (e: IOException) {
      //ignore
      logger.debug(e)
    }
    catch (e: ExecutionException) {
      // Only IOException causes are ignored; any other cause is rethrown and skips the cleanup
      // below.
      val cause = e.cause
      if (cause is IOException) {
        //ignore
        logger.debug(e)
      }
      else {
        throw e
      }
    }

    deflater.end()
    inflater.end()

    underlying.close()
  }

  override fun isOpen(): Boolean = underlying.isOpen

  override fun read(dst: ByteBuffer?): Int {
    try {
      if (dst == null) return 0
      // One call moves at most 64 KiB; the stream may return fewer bytes.
      val toRead = Math.min(dst.remaining(), readBuffer.size)
      val read = inflateStream.read(readBuffer, 0, toRead)
      if (read >= 0) {
        dst.put(readBuffer, 0, read)
        rawBytesRead += read
      }

      return read
    } catch (ex: EOFException){
      logger.debug(ex)
      return -1
    }
  }

  override fun write(srcs: Array<ByteBuffer>, offset: Int, length: Int): Long {
    var written: Long = 0

    var i = offset
    val end = offset + length

    while (i < end) {
      written += doWrite(srcs[i], false).toLong()
      // A buffer larger than 64 KiB is only partly consumed, so the loop stops there. For buffers
      // of 100000 and 10 bytes, the call returns 65536.
      if (srcs[i].hasRemaining()) {
        break
      }

      i++
    }

    // One flush for the whole batch.
    deflateStream.flush()

    return written
  }

  override fun write(srcs: Array<ByteBuffer>): Long {
    return write(srcs, 0, srcs.size)
  }

  override fun write(src: ByteBuffer?): Int {
    return doWrite(src, true)
  }

  private fun doWrite(src: ByteBuffer?, flush: Boolean): Int {
    if (src == null) return 0
    // For 70000 bytes remaining, 65536 are consumed and 4464 stay in src.
    val toWrite = Math.min(src.remaining(), writeBuffer.size)
    src.get(writeBuffer, 0, toWrite)
    deflateStream.write(writeBuffer, 0, toWrite)

    rawBytesWritten += toWrite

    if (flush) {
      deflateStream.flush()
    }

    return toWrite
  }

  companion object {
    private val logger = Logger.getInstance(CompressingByteChannel::class.java)
  }
}
