package com.jetbrains.rd.platform.codeWithMe.blockmap.misc

import java.util.zip.Inflater

/** Inflates [src] into [dst], whose size is the known size of the inflated data. */
fun decompress(src: ByteArray, dst: ByteArray) {
  val inflater = Inflater()
  try {
    inflater.setInput(src)
    var written = 0
    while (written < dst.size && !inflater.finished()) {
      val n = inflater.inflate(dst, written, dst.size - written)
      if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw IllegalArgumentException("Truncated compressed data")
      written += n
    }
  }
  finally {
    inflater.end()
  }
}
