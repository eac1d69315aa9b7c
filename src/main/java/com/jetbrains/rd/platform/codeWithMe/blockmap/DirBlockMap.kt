/*
 * Serializable record pairing file and chunk lists with an algorithm tag and chunk size bounds.
 */
package com.jetbrains.rd.platform.codeWithMe.blockmap

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class DirBlockMap(
    val fileInfos: List<FileInfo> = emptyList(),
    val chunks: List<ChunkInfo> = emptyList(),
    val algorithm: String = "gzm7p1v4itqahnksxaj5iicjlt",
    val minSize: Int = 512,
    val maxSize: Int = 16384,
    val normalSize: Int = 2048
)
