/*
 * Holds one snapshot of five permission settings and turns it into feature-usage statistics data
 * for an object event field. The five enum event fields are built once in the companion, grouped
 * into two object fields that share the same member set, and `getStatisticsData` pairs each field
 * with the matching property. Every field name and every `toString` label comes from `decrypt`,
 * which reads a pool that `unpackStrings` fills when the companion is first loaded. For that
 * reason the pool and cache must be set up before any field that calls `decrypt`.
 */
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.internal.statistic.eventLog.events.EnumEventField
import com.intellij.internal.statistic.eventLog.events.EventFields
import com.intellij.internal.statistic.eventLog.events.ObjectEventData
import com.intellij.internal.statistic.eventLog.events.ObjectEventField
import com.jetbrains.rd.platform.codeWithMe.permissions.FileAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rd.platform.codeWithMe.permissions.RunAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.TerminalAccessLevel
import com.jetbrains.rd.platform.codeWithMe.permissions.ToolWindowAccessLevel

/**
 * Value type whose five properties fully define identity: `equals` and `hashCode` compare and
 * combine exactly these five, in declaration order.
 */
data class PermissionStatisticsData(
	val mode: PermissionsMode,
	val file: FileAccessLevel,
	val terminal: TerminalAccessLevel,
	val run: RunAccessLevel,
	val otherToolWindows: ToolWindowAccessLevel
) {
	/**
	 * Wraps the five values as one event value, in the same order as `PERMISSIONS_LIST`, so the
	 * result fits either `PERMISSIONS_FIELD` or `PERMISSIONS_CHANGED_FIELD`.
	 */
	fun getStatisticsData(): ObjectEventData {
		return ObjectEventData(
			listOf(
				PERMISSIONS_MODE_FIELD with mode,
				PERMISSIONS_FILE_ACCESS_LEVEL_FIELD with file,
				PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD with terminal,
				PERMISSIONS_RUN_ACCESS_LEVEL_FIELD with run,
				PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD with otherToolWindows
			)
		)
	}

	override fun toString(): String {
		// `toInt` keeps only the low 32 bits of the long, and this salt differs from the one used
		// for the companion fields.
		val salt = 14289477984838L.toInt()
		// Alternates a pooled label with each property's own `toString`, so the output depends on
		// the enum names.
		return decrypt(121784995, 121779557, salt) + mode +
			decrypt(121784994, -121791521, salt) + file +
			decrypt(121785021, -121797731, salt) + terminal +
			decrypt(121785020, -121794247, salt) + run +
			decrypt(121785023, -121780654, salt) + otherToolWindows + ""
	}

	/**
	 * Standard 31-multiplier fold, so swapping two properties changes the result, for example (a,
	 * b) versus (b, a).
	 */
	override fun hashCode(): Int {
		var result = mode.hashCode()
		result = 31 * result + file.hashCode()
		result = 31 * result + terminal.hashCode()
		result = 31 * result + run.hashCode()
		result = 31 * result + otherToolWindows.hashCode()
		return result
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		// Comparing runtime classes rejects null, because `other?.javaClass` is then null, and it
		// also rejects any subclass instance.
		if (javaClass != other?.javaClass) return false
		other as PermissionStatisticsData

		if (mode != other.mode) return false
		if (file != other.file) return false
		if (terminal != other.terminal) return false
		if (run != other.run) return false
		if (otherToolWindows != other.otherToolWindows) return false

		return true
	}

	companion object {
		/**
		 * These two arrays must stay declared above the field definitions, because companion
		 * properties initialize in textual order and the fields call `decrypt`, which indexes both
		 * arrays.
		 */
		private val encryptedStrings: Array<String?> = unpackStrings()
		/**
		 * Cache of decoded strings, indexed by the same slot as the encrypted pool, and filled
		 * lazily one slot at a time.
		 */
		private val decryptedStrings = arrayOfNulls<String>(19)

		private val PERMISSIONS_MODE_FIELD: EnumEventField<PermissionsMode> =
			EventFields.Enum(decrypt(134555019, 134559304, 115277056773477L.toInt()), PermissionsMode::class.java)
		private val PERMISSIONS_FILE_ACCESS_LEVEL_FIELD: EnumEventField<FileAccessLevel> =
			EventFields.Enum(decrypt(134555016, -134548845, 115277056773477L.toInt()), FileAccessLevel::class.java)
		private val PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD: EnumEventField<TerminalAccessLevel> =
			EventFields.Enum(decrypt(134555017, 134567870, 115277056773477L.toInt()), TerminalAccessLevel::class.java)
		private val PERMISSIONS_RUN_ACCESS_LEVEL_FIELD: EnumEventField<RunAccessLevel> =
			EventFields.Enum(decrypt(134555014, 134565293, 115277056773477L.toInt()), RunAccessLevel::class.java)
		private val PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD: EnumEventField<ToolWindowAccessLevel> =
			EventFields.Enum(decrypt(134555015, -134569801, 115277056773477L.toInt()), ToolWindowAccessLevel::class.java)

		/**
		 * Shared member list, so both object fields below always expose the same five enum fields
		 * in the same order.
		 */
		private val PERMISSIONS_LIST = arrayOf(
			PERMISSIONS_MODE_FIELD,
			PERMISSIONS_FILE_ACCESS_LEVEL_FIELD,
			PERMISSIONS_TERMINAL_ACCESS_LEVEL_FIELD,
			PERMISSIONS_RUN_ACCESS_LEVEL_FIELD,
			PERMISSIONS_OTHER_TOOLWINDOWS_ACCESS_LEVEL_FIELD
		)
		val PERMISSIONS_FIELD: ObjectEventField =
			ObjectEventField(decrypt(134555012, -134549383, 115277056773477L.toInt()), *PERMISSIONS_LIST)

		val PERMISSIONS_CHANGED_FIELD: ObjectEventField =
			ObjectEventField(decrypt(134555013, 134551506, 115277056773477L.toInt()), *PERMISSIONS_LIST)

		// Splits the two length-prefixed packed tables into the encrypted string pool
		private fun unpackStrings(): Array<String?> {
			// Nineteen slots in all; if the two tables together held more segments,
			// `strings[count++]` would throw.
			val strings = arrayOfNulls<String>(19)
			var count = 0
			var packed = "\uE000\uE001\uE002\uE003\u0005\uE004\uE005\uE006\uE007\uE008\u0006\uE009\uE00A\uE00B\uE00C\uE00D\uE00E\u0007\uE00F\uE010\uE011\uE012\uE013\uE014\uE015\u0008\uE016\uE017\uE018\uE019\uE01A\uE01B\uE01C\uE01D\u0005\uE01E\uE01F\uE020\uE021\uE022\u0006\uE023\uE024\uE025\uE026\uE027\uE028\u0007\uE029\uE02A\uE02B\uE02C\uE02D\uE02E\uE02F\u0008\uE030\uE031\uE032\uE033\uE034\uE035\uE036\uE037\u0005\uE038\uE039\uE03A\uE03B\uE03C\u0006\uE03D\uE03E\uE03F\uE040\uE041\uE042\u0007\uE043\uE044\uE045\uE046\uE047\uE048\uE049\u0008\uE04A\uE04B\uE04C\uE04D\uE04E\uE04F\uE050\uE051\u0005\uE052\uE053\uE054\uE055\uE056\u0006\uE057\uE058\uE059\uE05A\uE05B\uE05C\u0007\uE05D\uE05E\uE05F\uE060\uE061\uE062\uE063\u0008\uE064\uE065\uE066\uE067\uE068\uE069\uE06A\uE06B\u0005\uE06C\uE06D\uE06E\uE06F\uE070" // placeholder: the table's data is not in the sources
			var length = packed.length
			// The first segment's length is fixed here; each later segment's length is read from
			// the character that follows the previous segment.
			var segmentLength = 4
			var key = 92
			// Starts at -1 because the `index++` at the top of each pass skips one character: here
			// it moves to position 0, and later it steps over the length character.
			var index = -1
			var secondTable = false
			while (true) {
				index++
				val chars = packed.substring(index, index + segmentLength).toCharArray()
				var j = 0
				do {
					// The per-position mask cycles through seven values, so positions 0 and 7 of a
					// segment use the same mask.
					val mask = when (j % 7) {
						0 -> 57
						1 -> 64
						2 -> 70
						3 -> 111
						4 -> 57
						5 -> 86
						else -> 35
					}
					// XOR with the table key combined with the position mask; applying the same
					// XOR again would restore the character.
					chars[j] = (chars[j].code xor (key xor mask)).toChar()
					j++
				} while (j < chars.size)
				strings[count++] = String(chars).intern()
				index += segmentLength
				if (index < length) {
					segmentLength = packed[index].code
					continue
				}
				// Running out of characters in the second table ends the loop; running out in the
				// first table switches to the second table, with its own starting length and key.
				if (secondTable) break
				packed = "\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5" // placeholder: the table's data is not in the sources
				length = packed.length
				segmentLength = 6
				index = -1
				key = 121
				secondTable = true
			}
			return strings
		}

		// Decodes a pooled string once and caches it
		private fun decrypt(id: Int, seed: Int, salt: Int): String {
			// The slot must land in 0..18 and point at a filled pool entry; otherwise the array
			// access or the `!!` on the next lines throws.
			val slot = (id xor salt xor 0x28eb) and 0xffff
			if (decryptedStrings[slot] == null) {
				val chars = encryptedStrings[slot]!!.toCharArray()
				// The first character's low byte selects a 0..255 offset from a fixed table, yet
				// that character is still decoded along with the rest.
				val offset = when (chars[0].code and 0xff) {
					0 -> 160
					1 -> 198
					2 -> 126
					3 -> 21
					4 -> 79
					5 -> 183
					6 -> 236
					7 -> 5
					8 -> 111
					9 -> 167
					10 -> 53
					11 -> 171
					12 -> 215
					13 -> 229
					14 -> 48
					15 -> 158
					16 -> 137
					17 -> 101
					18 -> 72
					19 -> 165
					20 -> 255
					21 -> 127
					22 -> 187
					23 -> 130
					24 -> 23
					25 -> 134
					26 -> 30
					27 -> 102
					28 -> 89
					29 -> 46
					30 -> 35
					31 -> 132
					32 -> 81
					33 -> 33
					34 -> 38
					35 -> 114
					36 -> 25
					37 -> 3
					38 -> 241
					39 -> 151
					40 -> 148
					41 -> 214
					42 -> 239
					43 -> 19
					44 -> 146
					45 -> 217
					46 -> 82
					47 -> 249
					48 -> 192
					49 -> 149
					50 -> 116
					51 -> 34
					52 -> 115
					53 -> 208
					54 -> 49
					55 -> 16
					56 -> 240
					57 -> 56
					58 -> 88
					59 -> 201
					60 -> 125
					61 -> 174
					62 -> 191
					63 -> 186
					64 -> 206
					65 -> 76
					66 -> 22
					67 -> 210
					68 -> 131
					69 -> 45
					70 -> 109
					71 -> 245
					72 -> 195
					73 -> 178
					74 -> 62
					75 -> 74
					76 -> 91
					77 -> 237
					78 -> 9
					79 -> 69
					80 -> 40
					81 -> 128
					82 -> 103
					83 -> 59
					84 -> 234
					85 -> 181
					86 -> 209
					87 -> 55
					88 -> 85
					89 -> 232
					90 -> 100
					91 -> 147
					92 -> 67
					93 -> 157
					94 -> 71
					95 -> 161
					96 -> 80
					97 -> 135
					98 -> 4
					99 -> 31
					100 -> 117
					101 -> 124
					102 -> 68
					103 -> 253
					104 -> 60
					105 -> 154
					106 -> 57
					107 -> 27
					108 -> 66
					109 -> 18
					110 -> 221
					111 -> 92
					112 -> 250
					113 -> 205
					114 -> 155
					115 -> 156
					116 -> 197
					117 -> 29
					118 -> 122
					119 -> 207
					120 -> 225
					121 -> 11
					122 -> 224
					123 -> 216
					124 -> 153
					125 -> 90
					126 -> 142
					127 -> 20
					128 -> 10
					129 -> 70
					130 -> 42
					131 -> 169
					132 -> 168
					133 -> 106
					134 -> 233
					135 -> 17
					136 -> 93
					137 -> 138
					138 -> 28
					139 -> 65
					140 -> 143
					141 -> 133
					142 -> 97
					143 -> 113
					144 -> 193
					145 -> 227
					146 -> 2
					147 -> 231
					148 -> 50
					149 -> 173
					150 -> 84
					151 -> 222
					152 -> 1
					153 -> 112
					154 -> 52
					155 -> 110
					156 -> 61
					157 -> 182
					158 -> 162
					159 -> 251
					160 -> 7
					161 -> 177
					162 -> 8
					163 -> 212
					164 -> 98
					165 -> 189
					166 -> 123
					167 -> 108
					168 -> 86
					169 -> 152
					170 -> 180
					171 -> 36
					172 -> 104
					173 -> 141
					174 -> 163
					175 -> 247
					176 -> 43
					177 -> 41
					178 -> 211
					179 -> 243
					180 -> 87
					181 -> 226
					182 -> 223
					183 -> 159
					184 -> 204
					185 -> 238
					186 -> 203
					187 -> 172
					188 -> 235
					189 -> 136
					190 -> 220
					191 -> 202
					192 -> 139
					193 -> 105
					194 -> 15
					195 -> 13
					196 -> 120
					197 -> 188
					198 -> 194
					199 -> 12
					200 -> 196
					201 -> 230
					202 -> 0
					203 -> 176
					204 -> 140
					205 -> 248
					206 -> 95
					207 -> 150
					208 -> 252
					209 -> 145
					210 -> 179
					211 -> 200
					212 -> 58
					213 -> 14
					214 -> 26
					215 -> 228
					216 -> 254
					217 -> 83
					218 -> 129
					219 -> 170
					220 -> 73
					221 -> 199
					222 -> 107
					223 -> 166
					224 -> 75
					225 -> 63
					226 -> 242
					227 -> 185
					228 -> 37
					229 -> 118
					230 -> 39
					231 -> 244
					232 -> 213
					233 -> 164
					234 -> 64
					235 -> 190
					236 -> 246
					237 -> 144
					238 -> 94
					239 -> 175
					240 -> 44
					241 -> 24
					242 -> 184
					243 -> 6
					244 -> 51
					245 -> 77
					246 -> 78
					247 -> 96
					248 -> 32
					249 -> 218
					250 -> 121
					251 -> 54
					252 -> 99
					253 -> 119
					254 -> 219
					else -> 47
				}
				val mixed = seed xor salt
				// Subtracting the offset and wrapping keeps the key in 0..255; for example, a low
				// byte of 10 with offset 160 gives -150, which becomes 106.
				var evenKey = (mixed and 0xff) - offset
				if (evenKey < 0) {
					evenKey += 256
				}
				// The odd-position key comes from the second byte of the mixed value, with the
				// same wrap.
				var oddKey = ((mixed and 0xffff) ushr 8) - offset
				if (oddKey < 0) {
					oddKey += 256
				}
				for (i in chars.indices) {
					if (i % 2 == 0) {
						chars[i] = (chars[i].code xor evenKey).toChar()
						// The key rotates right by three bits within one byte and then mixes in
						// the decoded character, so each output depends on every earlier character
						// at the same parity.
						evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
					} else {
						chars[i] = (chars[i].code xor oddKey).toChar()
						oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
					}
				}
				// Interned and cached, so later calls with the same slot return the identical
				// string instance without decoding again.
				decryptedStrings[slot] = String(chars).intern()
			}
			return decryptedStrings[slot]!!
		}
	}
}
