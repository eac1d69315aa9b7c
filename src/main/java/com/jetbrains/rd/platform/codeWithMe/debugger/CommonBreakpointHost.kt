/*
 * Mirrors debugger breakpoints in both directions between the IDE's breakpoint manager and a
 * shared protocol model. A view over model.breakpoints turns model entries into real line
 * breakpoints. A message-bus listener pushes local creation, change and removal back into the
 * model. Both paths consult breakpointMap, which links each local breakpoint to its string id, so
 * a breakpoint is not entered twice. Subclasses supply file lookup, filtering and a pre-add hook,
 * then call bindWithModel to start both directions; the property helpers assert they run on the
 * dispatch thread.
 */
package com.jetbrains.rd.platform.codeWithMe.debugger

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.application
import com.intellij.util.containers.BidirectionalMap
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XBreakpointListener
import com.intellij.xdebugger.breakpoints.XBreakpointManager
import com.intellij.xdebugger.breakpoints.XBreakpointProperties
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpointType
import com.intellij.xdebugger.impl.breakpoints.XBreakpointUtil
import com.intellij.xdebugger.impl.breakpoints.XExpressionImpl
import com.jetbrains.codeWithMe.model.CWMBreakpointModelBase
import com.jetbrains.codeWithMe.model.CWMLineBreakpointModel
import com.jetbrains.codeWithMe.model.CodeWithMeBreakpointsModel
import com.jetbrains.codeWithMe.model.codeWithMeBreakpointsModel
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.platform.codeWithMe.util.toModel
import com.jetbrains.rd.platform.codeWithMe.util.toSuspendPolicy
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.reactive.adviseEternal

/**
 * Synchronizes breakpoints between guest and host.
 */
abstract class CommonBreakpointHost(val project: Project,
                                    val protocol: IProtocol) : LifetimedService() {

  /**
   * Resolved on first access and then reused; every sync path reads and writes model.breakpoints
   * through this one instance.
   */
  protected val model: CodeWithMeBreakpointsModel by lazy { protocol.codeWithMeBreakpointsModel }

  /**
   * Bidirectional so lookups work by breakpoint (getBreakpointId and the listener) and by id
   * (getBreakpointById); an id is expected to map to exactly one breakpoint.
   */
  protected val breakpointMap: BidirectionalMap<XBreakpoint<*>, String> = BidirectionalMap()

  /**
   * Model-to-local runs first, so entries already in the model are created and mapped before the
   * listener subscribes; a later breakpointChanged on them then updates their model entry instead
   * of adding a second one under a new id.
   */
  protected open fun bindWithModel() {
    syncBreakpointsFromModel()
    syncBreakpointsToModel()
  }

  /**
   * A null result makes syncBreakpointsFromModel skip that model entry entirely, with no local
   * breakpoint and no map entry.
   */
  abstract fun findFile(fileId: RdFileId): VirtualFile?

  abstract fun findFileId(file: VirtualFile): RdFileId?

  abstract fun beforeBreakpointAdd(breakpoint: XBreakpoint<*>)

  /**
   * When this returns true the listener neither updates, adds nor removes anything in the model or
   * the map for that breakpoint.
   */
  abstract fun doIgnoreBreakpoint(breakpoint: XBreakpoint<*>): Boolean


  /**
   * Default way to build a line breakpoint from a model entry: at model.line, with the type's own
   * default properties for that file and line. It is reached only through the private
   * addLineBreakpoint, after that has checked the line is free; subclasses may override it.
   */
  open fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpointImpl(breakpointManager: XBreakpointManager, file: VirtualFile, model: CWMLineBreakpointModel): XLineBreakpoint<P> {
    return breakpointManager.addLineBreakpoint(this, file.url, model.line, createBreakpointProperties(file, model.line), false)
  }

  /**
   * Null for breakpoints that were never synced, for example those filtered out by
   * doIgnoreBreakpoint.
   */
  fun getBreakpointId(breakpoint: XBreakpoint<*>): String? = breakpointMap[breakpoint]

  /**
   * Returns null when no breakpoint carries the id. When more than one does, it logs the id with
   * the whole list and then throws IllegalStateException through error. The single() below is
   * therefore reached only with exactly one match.
   */
  fun getBreakpointById(breakpointId: String): XBreakpoint<*>? {
    val breakpoints = breakpointMap.getKeysByValue(breakpointId)
    if (breakpoints.isNullOrEmpty()) return null
    if (breakpoints.size != 1) {
      val list = breakpoints.joinToString()
      logger.error(decodeString(1026955142, 1026972844, 34393071144729L.toInt()) + breakpointId +
                   decodeString(1026955145, -1026967779, 34393071144729L.toInt()) + list)
      error(decodeString(1026955144, 1026959082, 34393071144729L.toInt()))
    }
    return breakpoints.single()
  }

  /**
   * The lambda runs for each model entry, whether present now or added later, and gets a lifetime
   * that ends when the entry goes away. Only line breakpoint models are handled. An entry is
   * skipped with no local breakpoint and no mapping when its file is unknown, its type id is not a
   * line breakpoint type, or its line already holds a breakpoint of that type.
   */
  private fun syncBreakpointsFromModel() {
    val manager = XDebuggerManager.getInstance(project).breakpointManager
    model.breakpoints.view(serviceLifetime) { lt, breakpointId, breakpointModel ->
      when (breakpointModel) {
        is CWMLineBreakpointModel -> {
          val file = findFile(breakpointModel.fileId) ?: return@view
          @Suppress("UNCHECKED_CAST")
          val lineBreakpointType = XBreakpointUtil.findType(breakpointModel.breakpointTypeId) as? XLineBreakpointType<XBreakpointProperties<*>> ?: return@view
          // Resolves to the private extension below, which returns null rather than adding when
          // the line is already taken.
          val breakpoint = lineBreakpointType.addLineBreakpoint(manager, file, breakpointModel) ?: return@view
          // Recording the model's id here makes addBreakpointToModel return early for this
          // breakpoint, so it is not sent back to the model under a fresh id.
          breakpointMap[breakpoint] = breakpointId
          // the breakpoint follows the model state from now on
          adviseOnBreakpointProperties(breakpoint, breakpointModel)

          // Ending the entry's lifetime drops only the id mapping; this block makes no call on the
          // breakpoint manager.
          lt.onTermination {
            breakpointMap.remove(breakpoint)
          }
        }
      }

    }
  }

  /**
   * Copies local state into the model: the enabled flag, the suspend policy converted by toModel,
   * and the condition text, which is null when there is no condition. It runs both when a model is
   * first built and on each breakpointChanged for a mapped breakpoint.
   */
  private fun setBreakpointProperties(breakpoint: XBreakpoint<*>, breakpointModel: CWMBreakpointModelBase) {
    application.assertIsDispatchThread()
      breakpointModel.isEnabled.set(breakpoint.isEnabled)
      breakpointModel.suspendPolicy.set(breakpoint.suspendPolicy.toModel())
      breakpointModel.condition.set(breakpoint.conditionExpression?.expression)
  }

  /**
   * Opposite direction: model property changes are written into the breakpoint. A null condition
   * clears the expression, and non-null text is parsed with XExpressionImpl.fromText. The
   * subscriptions use adviseEternal rather than serviceLifetime or the entry lifetime.
   */
  private fun adviseOnBreakpointProperties(breakpoint: XBreakpoint<*>, breakpointModel: CWMBreakpointModelBase) {
    application.assertIsDispatchThread()
      breakpointModel.isEnabled.adviseEternal { v -> breakpoint.isEnabled = v }
      breakpointModel.suspendPolicy.adviseEternal { v -> breakpoint.suspendPolicy = v.toSuspendPolicy() }
      breakpointModel.condition.adviseEternal { v -> breakpoint.conditionExpression = if (v != null) XExpressionImpl.fromText(v) else null }
  }

  /**
   * Returns null when the breakpoint's URL resolves to no VirtualFile or the file has no RdFileId.
   * Properties are copied before advising, so the model starts from the breakpoint's current
   * values.
   */
  private fun createLineBreakpointModel(breakpoint: XLineBreakpoint<*>, breakpointId: String): CWMLineBreakpointModel? {
    application.assertIsDispatchThread()
    val file = VirtualFileManager.getInstance().findFileByUrl(breakpoint.fileUrl) ?: return null
    val fileId = findFileId(file) ?: return null
    val model = CWMLineBreakpointModel(fileId, breakpoint.line, breakpointId, breakpoint.type.id)
    setBreakpointProperties(breakpoint, model)
    adviseOnBreakpointProperties(breakpoint, model)
    return model
  }

  /**
   * Entry point for locally created breakpoints. The id is mapped and beforeBreakpointAdd runs for
   * every breakpoint that reaches this method. Only line breakpoints get a model entry.
   */
  protected fun addBreakpointToModel(breakpoint: XBreakpoint<*>) {
    //if already added (created from model
    if (breakpointMap.containsKey(breakpoint)) return
    // The suffix comes from a counter in the companion object shared by all instances. With local
    // id A, successive calls give A0, then A1, and so on.
    val breakpointId = ClientId.localId.value + id.nextId()
    breakpointMap[breakpoint] = breakpointId

    beforeBreakpointAdd(breakpoint)

    // For breakpoints other than line breakpoints, the mapping set above stays but no model entry
    // is made.
    if (breakpoint !is XLineBreakpoint<*>) return
    val breakpointModel =
      createLineBreakpointModel(breakpoint, breakpointId)
       ?: run {
          // Reached when createLineBreakpointModel returns null; the breakpoint is appended to the
          // log text and its id stays in breakpointMap without a model entry.
          logger.error(decodeString(1454998540, -1455013558, 26760486214789L.toInt()) + breakpoint)
          return
        }
    // If the view in syncBreakpointsFromModel sees this new key, findBreakpointAtLine finds this
    // breakpoint already on the line, so no second one is created.
    model.breakpoints[breakpointId] = breakpointModel
  }

  /**
   * The connection is disposed together with this service. modelClientId is captured once here, so
   * later additions run under this client id rather than the one current when the event fires.
   */
  private fun syncBreakpointsToModel() {
    val connection = project.messageBus.connect(this)
    val modelClientId = ClientId.currentOrNull
    connection.subscribe(XBreakpointListener.TOPIC, object : XBreakpointListener<XBreakpoint<*>> {
      // Handles both updates and the first sighting of unmapped breakpoints, since breakpointAdded
      // is not overridden.
      override fun breakpointChanged(breakpoint: XBreakpoint<*>) {
        if (doIgnoreBreakpoint(breakpoint)) return
        val breakpointId = breakpointMap[breakpoint]
        if (breakpointId != null) {
          // update existing breakpoint
          val breakpointModel = model.breakpoints[breakpointId]
          // A missing entry or one of another model type is left untouched.
          if (breakpointModel is CWMBreakpointModelBase) {
              setBreakpointProperties(breakpoint, breakpointModel)
          }
        }
        else {
          // create and subscribe on changes
          ClientId.withClientId(modelClientId) { addBreakpointToModel(breakpoint) }
        }
      }

      // The model entry is removed while its id is still known, and only then the mapping.
      // Removing the entry can end its view lifetime, whose onTermination removes the same key.
      override fun breakpointRemoved(breakpoint: XBreakpoint<*>) {
        if (doIgnoreBreakpoint(breakpoint)) return
        breakpointMap[breakpoint]?.let { model.breakpoints.remove(it) }
        breakpointMap.remove(breakpoint)
      }

    })
  }

  /**
   * Returns null when the line already holds a breakpoint of this type, so that model entry gets
   * no second breakpoint and no mapping.
   */
  private fun <P : XBreakpointProperties<*>> XLineBreakpointType<P>.addLineBreakpoint(breakpointManager: XBreakpointManager,
                                                                                      file: VirtualFile,
                                                                                      model: CWMLineBreakpointModel
  ): XLineBreakpoint<P>? {
      val breakpoint: XLineBreakpoint<P>? = breakpointManager.findBreakpointAtLine(this, file, model.line)
      if (breakpoint != null)
        return null
      return addLineBreakpointImpl(breakpointManager, file, model)
  }

  /**
   * The string table, logger and id counter live here, so they are shared by every subclass
   * instance.
   */
  companion object {
    // scrambled string table, unpacked once and decoded lazily by decodeString
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache indexed by the same slot as encryptedStrings; each slot is filled on its first
     * decodeString call and reused after that.
     */
    private val decodedStrings = arrayOfNulls<String>(22)

    private val logger = logger<CommonBreakpointHost>()

    /**
     * The post-increment makes the first suffix 0.
     */
    private val id = object {
      private var nextId = 0

      fun nextId(): Int {
        return nextId++
      }
    }

    // each blob holds length-prefixed chunks; its first chunk length and xor key come with it
    private fun unpackStrings(): Array<String?> {
      // Each Triple gives a blob, its first chunk's length and a key. Each chunk is unmasked into
      // one string. After each chunk, the next character of the blob gives the next chunk's
      // length. For example, the second blob has 8 characters and a first length of 8, so it
      // yields one string and the loop stops when offset reaches 8.
      val strings = arrayOfNulls<String>(22)
      var count = 0
      for ((blob, firstLength, key) in listOf(Triple("\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\uE008\uE009\uE00A\uE00B\uE00C\uE00D\uE00E\uE00F\uE010\uE011\uE012\uE013\uE014\uE015\uE016\uE017\uE018\uE019\uE01A\u0005\uE01B\uE01C\uE01D\uE01E\uE01F\u0006\uE020\uE021\uE022\uE023\uE024\uE025\u0007\uE026\uE027\uE028\uE029\uE02A\uE02B\uE02C\u0008\uE02D\uE02E\uE02F\uE030\uE031\uE032\uE033\uE034\u0005\uE035\uE036\uE037\uE038\uE039\u0006\uE03A\uE03B\uE03C\uE03D\uE03E\uE03F\u0007\uE040\uE041\uE042\uE043\uE044\uE045\uE046\u0008\uE047\uE048\uE049\uE04A\uE04B\uE04C\uE04D\uE04E\u0005\uE04F\uE050\uE051\uE052\uE053\u0006\uE054\uE055\uE056\uE057\uE058\uE059\u0007\uE05A\uE05B\uE05C\uE05D\uE05E\uE05F\uE060\u0008\uE061\uE062\uE063\uE064\uE065\uE066\uE067\uE068\u0005\uE069\uE06A\uE06B\uE06C\uE06D\u0006\uE06E\uE06F\uE070\uE071\uE072\uE073\u0007\uE074\uE075\uE076\uE077\uE078\uE079\uE07A\u0008\uE07B\uE07C\uE07D\uE07E\uE07F\uE080\uE081\uE082", 27, 80), Triple("\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7", 8, 71))) { // placeholder: the table's data is not in the sources
        var offset = 0
        var chunkLength = firstLength
        while (true) {
          val chars = blob.substring(offset, offset + chunkLength).toCharArray()
          var j = 0
          do {
            // The mask cycles through seven constants by position and is combined with the blob
            // key. For example, key 71 at j = 0 XORs the character with 71 xor 113 = 54.
            val mask = when (j % 7) {
              0 -> 113
              1 -> 27
              2 -> 73
              3 -> 4
              4 -> 47
              5 -> 34
              else -> 111
            }
            chars[j] = (chars[j].code xor (key xor mask)).toChar()
            j++
          } while (j < chars.size)
          // Strings are stored in the order they are unpacked, so a chunk's position across all
          // blobs becomes its slot index.
          strings[count++] = String(chars).intern()
          offset += chunkLength
          if (offset >= blob.length) break
          // The length character itself is not part of any string, so offset moves past it before
          // the next substring.
          chunkLength = blob[offset].code
          offset++
        }
      }
      return strings
    }

    /**
     * Decodes each slot once and returns the cached string afterwards. The slot comes from index,
     * seed and a constant, masked to 16 bits.
     */
    private fun decodeString(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0xffffd898.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // The !! throws if unpackStrings left this slot empty.
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The shift is chosen from the low byte of the still-encoded first character, through a
        // table covering all 256 values.
        val shift = when (chars[0].code and 0xff) {
          0 -> 98
          1 -> 3
          2 -> 145
          3 -> 210
          4 -> 240
          5 -> 47
          6 -> 58
          7 -> 110
          8 -> 56
          9 -> 91
          10 -> 235
          11 -> 142
          12 -> 174
          13 -> 184
          14 -> 53
          15 -> 152
          16 -> 72
          17 -> 17
          18 -> 79
          19 -> 68
          20 -> 201
          21 -> 203
          22 -> 229
          23 -> 173
          24 -> 205
          25 -> 7
          26 -> 117
          27 -> 13
          28 -> 32
          29 -> 169
          30 -> 21
          31 -> 138
          32 -> 218
          33 -> 172
          34 -> 14
          35 -> 115
          36 -> 1
          37 -> 65
          38 -> 42
          39 -> 191
          40 -> 147
          41 -> 70
          42 -> 41
          43 -> 39
          44 -> 78
          45 -> 19
          46 -> 146
          47 -> 119
          48 -> 228
          49 -> 23
          50 -> 51
          51 -> 204
          52 -> 220
          53 -> 66
          54 -> 49
          55 -> 109
          56 -> 81
          57 -> 76
          58 -> 83
          59 -> 175
          60 -> 168
          61 -> 6
          62 -> 20
          63 -> 120
          64 -> 179
          65 -> 238
          66 -> 207
          67 -> 71
          68 -> 87
          69 -> 243
          70 -> 128
          71 -> 0
          72 -> 248
          73 -> 156
          74 -> 136
          75 -> 225
          76 -> 233
          77 -> 61
          78 -> 75
          79 -> 239
          80 -> 94
          81 -> 97
          82 -> 202
          83 -> 27
          84 -> 67
          85 -> 177
          86 -> 18
          87 -> 213
          88 -> 73
          89 -> 170
          90 -> 25
          91 -> 12
          92 -> 103
          93 -> 48
          94 -> 60
          95 -> 211
          96 -> 11
          97 -> 52
          98 -> 131
          99 -> 111
          100 -> 9
          101 -> 157
          102 -> 178
          103 -> 251
          104 -> 122
          105 -> 182
          106 -> 232
          107 -> 140
          108 -> 197
          109 -> 133
          110 -> 153
          111 -> 108
          112 -> 149
          113 -> 30
          114 -> 185
          115 -> 64
          116 -> 55
          117 -> 93
          118 -> 141
          119 -> 162
          120 -> 62
          121 -> 22
          122 -> 206
          123 -> 5
          124 -> 96
          125 -> 221
          126 -> 171
          127 -> 77
          128 -> 82
          129 -> 59
          130 -> 100
          131 -> 186
          132 -> 85
          133 -> 230
          134 -> 231
          135 -> 4
          136 -> 126
          137 -> 253
          138 -> 252
          139 -> 37
          140 -> 154
          141 -> 89
          142 -> 129
          143 -> 99
          144 -> 163
          145 -> 198
          146 -> 236
          147 -> 244
          148 -> 86
          149 -> 105
          150 -> 114
          151 -> 247
          152 -> 80
          153 -> 44
          154 -> 226
          155 -> 242
          156 -> 135
          157 -> 176
          158 -> 195
          159 -> 46
          160 -> 246
          161 -> 212
          162 -> 107
          163 -> 101
          164 -> 208
          165 -> 35
          166 -> 116
          167 -> 34
          168 -> 223
          169 -> 63
          170 -> 28
          171 -> 254
          172 -> 199
          173 -> 112
          174 -> 224
          175 -> 38
          176 -> 24
          177 -> 121
          178 -> 167
          179 -> 143
          180 -> 102
          181 -> 84
          182 -> 92
          183 -> 255
          184 -> 43
          185 -> 151
          186 -> 219
          187 -> 139
          188 -> 10
          189 -> 50
          190 -> 222
          191 -> 165
          192 -> 166
          193 -> 241
          194 -> 155
          195 -> 237
          196 -> 217
          197 -> 113
          198 -> 31
          199 -> 193
          200 -> 137
          201 -> 118
          202 -> 144
          203 -> 249
          204 -> 95
          205 -> 8
          206 -> 57
          207 -> 215
          208 -> 69
          209 -> 227
          210 -> 180
          211 -> 234
          212 -> 106
          213 -> 130
          214 -> 88
          215 -> 160
          216 -> 181
          217 -> 33
          218 -> 54
          219 -> 29
          220 -> 250
          221 -> 158
          222 -> 134
          223 -> 209
          224 -> 216
          225 -> 104
          226 -> 15
          227 -> 245
          228 -> 189
          229 -> 194
          230 -> 196
          231 -> 36
          232 -> 16
          233 -> 2
          234 -> 161
          235 -> 45
          236 -> 188
          237 -> 90
          238 -> 192
          239 -> 190
          240 -> 40
          241 -> 127
          242 -> 123
          243 -> 74
          244 -> 214
          245 -> 132
          246 -> 26
          247 -> 148
          248 -> 183
          249 -> 164
          250 -> 150
          251 -> 200
          252 -> 124
          253 -> 125
          254 -> 187
          else -> 159
        }
        // The even-position key starts from the low byte of key xor seed and the odd-position key
        // from the next byte, each minus the shift and wrapped into 0..255. For example, byte 10
        // with shift 98 gives 10 - 98 = -88, then 168.
        val mixed = key xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the just-decoded character, so each
            // output depends on earlier characters of the same parity. For example, key 1 rotates
            // to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // Interned and cached so repeated calls for the same slot return the same instance without
        // decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
