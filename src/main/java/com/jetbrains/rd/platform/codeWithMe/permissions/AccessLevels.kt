/*
 * Access levels a session grants: an overall mode, plus per-area levels for files, terminal,
 * running and tool windows.
 */
package com.jetbrains.rd.platform.codeWithMe.permissions

enum class PermissionsMode { READ_ONLY, EDIT_FILES, FULL_ACCESS, CUSTOM }

enum class FileAccessLevel { NONE, READ_ONLY, FULL_ACCESS }

enum class TerminalAccessLevel { NONE, READ_ONLY, FULL_ACCESS }

enum class RunAccessLevel { NONE, RUN, FULL_ACCESS }

enum class ToolWindowAccessLevel { NONE, READ_ONLY, FULL_ACCESS }
