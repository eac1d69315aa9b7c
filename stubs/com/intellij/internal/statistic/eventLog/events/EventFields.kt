// Stand-in for the IDE host's statistics event fields: they keep what they are given.
package com.intellij.internal.statistic.eventLog.events

class EnumEventField<T : Enum<*>>(val name: String, val enumClass: Class<T>) {
  infix fun with(data: T): EventPair<T> = EventPair(this, data)
}

class EventPair<T>(val field: EnumEventField<*>, val data: T)

class ObjectEventField(val name: String, vararg val fields: EnumEventField<*>)

class ObjectEventData(val data: List<EventPair<*>>)

object EventFields {
  @JvmStatic
  fun <T : Enum<*>> Enum(name: String, enumClass: Class<T>): EnumEventField<T> = EnumEventField(name, enumClass)
}
