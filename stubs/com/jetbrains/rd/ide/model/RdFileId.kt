// Stand-in for the rd IDE model's file id.
package com.jetbrains.rd.ide.model

data class RdFileId(val path: String)
