/*
 * Checks that PermissionStatisticsData reports its five permission values as statistics pairs, in
 * the same order as the fields of PERMISSIONS_FIELD. It also checks that PERMISSIONS_CHANGED_FIELD
 * has the same fields, that each field's enum class matches its value's class, and that toString
 * names every value.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PermissionStatisticsDataTest {
  @Test
  fun `statistics data holds each value under its permission field`() {
    val data = PermissionStatisticsData(PermissionsMode.CUSTOM, FileAccessLevel.READ_ONLY, TerminalAccessLevel.NONE,
                                        RunAccessLevel.RUN, ToolWindowAccessLevel.FULL_ACCESS)
    val values = listOf(data.mode, data.file, data.terminal, data.run, data.otherToolWindows)
    val pairs = data.getStatisticsData().data
    val fields = PermissionStatisticsData.PERMISSIONS_FIELD.fields.toList()
    assertEquals(fields, pairs.map { it.field })
    assertEquals(fields, PermissionStatisticsData.PERMISSIONS_CHANGED_FIELD.fields.toList())
    // Five distinct fields, so no two values share a field.
    assertEquals(5, fields.toSet().size)
    assertEquals(values, pairs.map { it.data })
    // For an enum constant without a body, javaClass is the enum class itself, which must equal
    // the field's enumClass.
    assertEquals(values.map { it.javaClass }, fields.map { it.enumClass })
    val text = data.toString()
    values.forEach { assertTrue(text.contains(it.name)) }
  }
}
