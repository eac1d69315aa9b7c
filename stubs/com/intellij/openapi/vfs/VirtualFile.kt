// Stand-in for the IDE host's virtual files: local files by file:// URL.
package com.intellij.openapi.vfs

import java.io.File

data class VirtualFile(val url: String) {
  val path: String get() = url.removePrefix("file://")
}

class VirtualFileManager {
  fun findFileByUrl(url: String): VirtualFile? = VirtualFile(url).takeIf { File(it.path).exists() }

  companion object {
    private val instance = VirtualFileManager()
    fun getInstance() = instance
    fun constructUrl(path: String) = "file://$path"
  }
}
