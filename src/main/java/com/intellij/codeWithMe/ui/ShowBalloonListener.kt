/*
 * Handles a click on a notification hyperlink by dismissing the notification and then completing a
 * future with false or true, depending on which of two link descriptions was clicked. Any other
 * description, or a missing one, is logged as an error. When a client id service is available, the
 * listener installs the client id's value around the dispatch and restores the previous value in a
 * finally block. If the service rejects the client id, null is installed instead. Log and
 * comparison text comes from an encrypted table that the companion builds once and decodeString
 * decrypts lazily. Call sites are linked on first use, and each result or linkage failure is
 * cached in CallSiteCell.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.notification.Notification
import com.intellij.notification.NotificationListener
import com.jetbrains.rd.ide.model.ModelBootstrap
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicReferenceArray
import javax.swing.event.HyperlinkEvent

/**
 * Holds the client id to act under and the future that a recognised link completes; a
 * CompletableFuture keeps only its first completion, so later clicks cannot change an answer
 * already given.
 */
@Suppress("UNCHECKED_CAST")
class ShowBalloonListener(private val clientId: ClientId?, private val accepted: CompletableFuture<Boolean>) :
  NotificationListener.Adapter() {

  /**
   * Every failing step wraps its RuntimeException through an exception call site and throws the
   * result, sometimes passing it through two sites in a row.
   */
  override fun hyperlinkActivated(notificationFromListener: Notification, e: HyperlinkEvent) {
    // Both keys are passed to every call site, and flowKey.toInt() is the class key for every
    // decodeString call.
    val flowKey = 46158834550673L
    val siteKey = -4356070998583148177L
    // A non-null result skips the client id service and reports the link as unexpected
    val flowBundles = site0(-4355657269441847570L, flowKey)
    // The notification is closed before any dispatch, so it is gone even if a later step throws.
    notificationFromListener.hideBalloon()
    notificationFromListener.expire()
    val currentClientId = clientId
    // ClientIdService.tryGetInstance may yield null, which sends control to the branch without a
    // client id.
    val clientIdService = if (flowBundles != null) null else {
      try {
        ClientIdService.tryGetInstance()
      }
      catch (ex: RuntimeException) {
        throw site2(ex, siteKey, flowKey)
      }
    }
    if (clientIdService != null) {
      val acceptedClientId: String?
      if (!clientIdService.isValid(currentClientId)) {
        // An invalid client id is not installed; null is used, and the rejection is traced with
        // the id shown.
        val clientIdLogger = ClientId.clientIdLogger
        val traceEnabled = try {
          clientIdLogger.isTraceEnabled
        }
        catch (ex: RuntimeException) {
          throw site3(ex, siteKey, flowKey)
        }
        if (traceEnabled) {
          // A fresh Throwable is appended so the trace records the stack that led to the
          // rejection.
          clientIdLogger.trace(decodeString(-821022480 - 4449, 821022480 + 603, flowKey.toInt()) + currentClientId +
                               decodeString(-821022480 - 4450, -821022480 - 8990, flowKey.toInt()) +
                               Throwable().fillInStackTrace())
        }
        acceptedClientId = null
      }
      else {
        // A null client id also gives null here.
        acceptedClientId = try {
          currentClientId?.value
        }
        catch (ex: RuntimeException) {
          throw site4(ex, siteKey, flowKey)
        }
      }
      // The previous value is saved so the finally block can put it back whether the dispatch
      // returns or throws.
      val oldValue = clientIdService.clientIdValue
      try {
        clientIdService.clientIdValue = acceptedClientId
        // Logs the raw description, which may be null, as an unexpected link.
        fun logUnexpectedDescription() {
          AccessNotification.LOG.error(
            decodeString(-821022480 - 4461, -821022480 - -8428, flowKey.toInt()) + e.description
          )
        }
        val description = try {
          e.description
        }
        catch (ex: RuntimeException) {
          throw site6(ex, siteKey, flowKey)
        }
        // A link with no description matches neither answer and is reported.
        if (description == null) {
          logUnexpectedDescription()
        }
        else {
          val hash = try {
            description.hashCode()
          }
          catch (ex: RuntimeException) {
            throw site9(site8(ex, siteKey, flowKey), siteKey, flowKey)
          }
          // The hash test only filters candidates; the exact string comparison decides, so a hash
          // collision still falls through to the error log.
          if (hash == 1850056679 && (try {
              description == decodeString(-821022480 - 4451, -821022480 - -12534, flowKey.toInt())
            }
            catch (ex: RuntimeException) {
              throw site9(ex, siteKey, flowKey)
            })) {
            // This description rejects, completing the future with false.
            accepted.complete(false)
          }
          else if (hash == 1634506231 && (try {
              description == decodeString(-821022480 - 4452, 821022480 + 10727, flowKey.toInt())
            }
            catch (ex: RuntimeException) {
              throw site11(site10(ex, siteKey, flowKey), siteKey, flowKey)
            })) {
            try {
              // This description accepts, completing the future with true.
              accepted.complete(true)
            }
            catch (ex: RuntimeException) {
              throw site11(ex, siteKey, flowKey)
            }
          }
          else {
            logUnexpectedDescription()
          }
        }
      }
      finally {
        // Restoring here keeps the client id set only during this dispatch.
        clientIdService.clientIdValue = oldValue
      }
    }
    else {
      // This branch repeats the same dispatch without touching any client id value.
      fun logUnexpectedDescription() {
        try {
          AccessNotification.LOG.error(
            decodeString(-821022480 - 4456, -821022480 - -1766, flowKey.toInt()) + e.description
          )
        }
        catch (ex: RuntimeException) {
          throw site20(ex, siteKey, flowKey)
        }
      }
      // When flowBundles is non-null, the description is forced to null, which leads straight to
      // the error log.
      val description = if (flowBundles != null) null else {
        try {
          e.description
        }
        catch (ex: RuntimeException) {
          throw site13(ex, siteKey, flowKey)
        }
      }
      if (description == null) {
        logUnexpectedDescription()
      }
      else {
        val hash = try {
          description.hashCode()
        }
        catch (ex: RuntimeException) {
          throw site16(site15(ex, siteKey, flowKey), siteKey, flowKey)
        }
        if (hash == 1850056679 && (try {
            description == decodeString(-821022480 - 4454, -821022480 - -17922, flowKey.toInt())
          }
          catch (ex: RuntimeException) {
            throw site16(ex, siteKey, flowKey)
          })) {
          try {
            accepted.complete(false)
          }
          catch (ex: RuntimeException) {
            throw site20(ex, siteKey, flowKey)
          }
        }
        else if (hash == 1634506231 && (try {
            description == decodeString(-821022480 - 4455, 821022480 - 3342, flowKey.toInt())
          }
          catch (ex: RuntimeException) {
            throw site18(site17(ex, siteKey, flowKey), siteKey, flowKey)
          })) {
          try {
            accepted.complete(true)
          }
          catch (ex: RuntimeException) {
            throw site18(ex, siteKey, flowKey)
          }
        }
        else {
          logUnexpectedDescription()
        }
      }
    }
    // After the dispatch, site21 is queried; only a null result triggers site22 with a new
    // three-slot array of nulls.
    try {
      if (site21(-4296898309761653450L, flowKey) == null) {
        site22(arrayOfNulls<CodeWithMePlatformBundle>(3), -4355581475588970425L, flowKey)
      }
    }
    catch (ex: RuntimeException) {
      throw site23(ex, siteKey, flowKey)
    }
  }

  companion object {
    /**
     * Filled once by the initializer and indexed by the slot that decodeString derives.
     */
    private val encodedStrings: Array<String?>
    /**
     * Caches decrypted text per slot, so each entry is decrypted at most once.
     */
    private val decodedStrings: Array<String?>
    /**
     * Its 256 entries are indexed by the low byte of an entry's first character to get the shift
     * that offsets both decryption keys.
     */
    private val KEY_TABLE = intArrayOf(
      93, 76, 185, 191, 143, 15, 13, 139, 7, 21, 18, 165, 218, 152, 17, 233,
      101, 3, 168, 196, 88, 122, 25, 123, 4, 84, 131, 157, 98, 206, 249, 170,
      36, 118, 181, 10, 72, 153, 53, 246, 205, 125, 31, 8, 195, 155, 161, 55,
      141, 11, 61, 132, 240, 99, 252, 254, 238, 23, 135, 116, 80, 56, 48, 100,
      137, 190, 140, 180, 96, 68, 229, 207, 91, 108, 70, 73, 40, 58, 213, 159,
      149, 179, 57, 94, 85, 222, 103, 59, 127, 29, 62, 92, 12, 2, 169, 182,
      95, 97, 227, 129, 66, 144, 244, 184, 183, 54, 221, 237, 65, 74, 113, 230,
      188, 173, 178, 51, 90, 105, 102, 255, 215, 81, 89, 71, 245, 177, 176, 142,
      107, 45, 22, 172, 109, 121, 197, 78, 24, 232, 189, 150, 234, 199, 242, 148,
      37, 146, 27, 175, 192, 147, 154, 160, 208, 212, 248, 49, 156, 128, 34, 130,
      174, 42, 19, 77, 26, 220, 120, 63, 47, 64, 87, 202, 235, 1, 20, 114,
      187, 253, 111, 226, 35, 223, 52, 209, 83, 124, 186, 112, 162, 60, 201, 126,
      75, 231, 167, 38, 133, 236, 138, 28, 16, 110, 30, 43, 224, 67, 158, 119,
      225, 41, 171, 204, 210, 251, 216, 151, 86, 241, 6, 145, 106, 217, 228, 46,
      50, 32, 39, 193, 203, 166, 250, 14, 44, 9, 82, 104, 219, 163, 0, 69,
      79, 136, 115, 200, 198, 247, 33, 194, 239, 117, 214, 5, 164, 211, 243, 134
    )

    // Builds the encrypted string table from two blobs of length-prefixed entries
    init {
      // Nine slots; the entries of both blobs together must fit, or the store into strings goes
      // out of bounds.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      // Seven values, reused cyclically by character position.
      val mask = intArrayOf(39, 16, 113, 126, 125, 34, 4)

      // Reads entries back to back: the first length is given, and each later entry is preceded by
      // one character holding its length.
      fun unpack(data: String, firstLength: Int, blobKey: Int) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          var i = 0
          // The do-while touches index 0 before testing, so every entry must have at least one
          // character.
          do {
            // Example: with blobKey 84 at i = 8, mask[1] = 16 applies and the character is XORed
            // with 84 xor 16 = 68.
            chars[i] = (chars[i].code xor (blobKey xor mask[i % 7])).toChar()
            i++
          }
          while (i < chars.size)
          // count is shared across both unpack calls, so the second blob continues where the first
          // stopped.
          strings[count++] = String(chars).intern()
          position += length
          // Reaching the end exactly finishes the blob; otherwise the next character is read as a
          // length.
          if (position >= data.length) {
            return
          }
          length = data[position].code
          position++
        }
      }

      unpack("\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\uE008\uE009\uE00A\uE00B\uE00C\uE00D\uE00E\uE00F\uE010\uE011\uE012\uE013\uE014\uE015\uE016\uE017\u0005\uE018\uE019\uE01A\uE01B\uE01C\u0006\uE01D\uE01E\uE01F\uE020\uE021\uE022\u0007\uE023\uE024\uE025\uE026\uE027\uE028\uE029\u0008\uE02A\uE02B\uE02C\uE02D\uE02E\uE02F\uE030\uE031\u0005\uE032\uE033\uE034\uE035\uE036\u0006\uE037\uE038\uE039\uE03A\uE03B\uE03C\u0007\uE03D\uE03E\uE03F\uE040\uE041\uE042\uE043", 24, 84) // placeholder: the table's data is not in the sources
      unpack("\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6", 7, 27) // placeholder: the table's data is not in the sources
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    /**
     * Calls the site in cell 0, typed (long, long) returning a bundle array, and passes any
     * failure through unchanged.
     */
    private fun site0(p0: Long, p1: Long): Array<CodeWithMePlatformBundle>? {
      val linked = linkSite(0) { type1() }
      try {
        return (linked.get() as CallSite).target.invokeWithArguments(p0, p1) as Array<CodeWithMePlatformBundle>?
      }
      catch (thrown: Throwable) {
        throw CallSiteCell.pass(thrown)
      }
    }

    /**
     * Each siteN helper of this form uses cell N + 1 and returns the exception built by that site,
     * which the caller then throws.
     */
    private fun site1(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(2, p0, p1, p2)

    private fun site2(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(3, p0, p1, p2)

    private fun site3(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(4, p0, p1, p2)

    private fun site4(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(5, p0, p1, p2)

    private fun site5(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(6, p0, p1, p2)

    private fun site6(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(7, p0, p1, p2)

    private fun site7(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(8, p0, p1, p2)

    private fun site8(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(9, p0, p1, p2)

    private fun site9(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(10, p0, p1, p2)

    private fun site10(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(11, p0, p1, p2)

    private fun site11(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(12, p0, p1, p2)

    private fun site12(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(13, p0, p1, p2)

    private fun site13(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(14, p0, p1, p2)

    private fun site14(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(15, p0, p1, p2)

    private fun site15(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(16, p0, p1, p2)

    private fun site16(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(17, p0, p1, p2)

    private fun site17(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(18, p0, p1, p2)

    private fun site18(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(19, p0, p1, p2)

    private fun site19(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(20, p0, p1, p2)

    private fun site20(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(21, p0, p1, p2)

    /**
     * Cell 22, typed (long, long) returning a String array.
     */
    private fun site21(p0: Long, p1: Long): Array<String?>? {
      val linked = linkSite(22) { type3() }
      try {
        return (linked.get() as CallSite).target.invokeWithArguments(p0, p1) as Array<String?>?
      }
      catch (thrown: Throwable) {
        throw CallSiteCell.pass(thrown)
      }
    }

    /**
     * Cell 23, typed (Object, long, long) returning nothing.
     */
    private fun site22(p0: Any?, p1: Long, p2: Long) {
      val linked = linkSite(23) { type4() }
      try {
        (linked.get() as CallSite).target.invokeWithArguments(p0, p1, p2)
      }
      catch (thrown: Throwable) {
        throw CallSiteCell.pass(thrown)
      }
    }

    /**
     * Cell 24, the exception site for the trailing call.
     */
    private fun site23(p0: Any?, p1: Long, p2: Long): RuntimeException = exceptionSite(24, p0, p1, p2)

    // Runs an exception call site of type (Object, long, long) -> RuntimeException
    private fun exceptionSite(cell: Int, p0: Any?, p1: Long, p2: Long): RuntimeException {
      // Every exception site shares type2, so one helper serves all of them and differs only in
      // the cell.
      val linked = linkSite(cell) { type2() }
      try {
        return (linked.get() as CallSite).target.invokeWithArguments(p0, p1, p2) as RuntimeException
      }
      catch (thrown: Throwable) {
        throw CallSiteCell.pass(thrown)
      }
    }

    // Links the call site of the given cell once and remembers the result or the linkage failure
    private fun linkSite(cell: Int, type: () -> MethodType): CallSiteCell =
      CallSiteCell.cells.get(cell) ?: try {
        // Bootstraps with the handle from handle0, this class's lookup, a name and the requested
        // type; a LinkageError from either step is stored, so later calls rethrow the same error
        // instead of relinking.
        CallSiteCell.keep(cell, CallSiteCell.site(handle0(), MethodHandles.lookup(), "", type()), null)
      }
      catch (error: LinkageError) {
        CallSiteCell.keep(cell, null, error)
      }

    /**
     * Resolves the static bootstrap method on ModelBootstrap once and keeps it in cell 1, turning
     * reflective failures into LinkageErrors.
     */
    private fun handle0(): MethodHandle {
      val linked = CallSiteCell.cells.get(1) ?: try {
        CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ModelBootstrap::class.java, "", type0()), null)
      }
      catch (error: ReflectiveOperationException) {
        CallSiteCell.keep(1, null, CallSiteCell.failure(error))
      }
      catch (error: LinkageError) {
        CallSiteCell.keep(1, null, error)
      }
      return linked.get() as MethodHandle
    }

    /**
     * The bootstrap signature: (Lookup, String, MethodType) returning CallSite.
     */
    private fun type0(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
    }

    private fun type1(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Array<CodeWithMePlatformBundle>::class.java, parameters)
    }

    private fun type2(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(RuntimeException::class.java, parameters)
    }

    private fun type3(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Array<String>::class.java, parameters)
    }

    private fun type4(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(Void.TYPE, parameters)
    }

    private fun passThrough(e: RuntimeException): RuntimeException = e

    // Decrypts an entry of the string table once and caches it
    private fun decodeString(slotKey: Int, cipherKey: Int, classKey: Int): String {
      // The 0xffff mask keeps only the low 16 bits of the mixed keys as the table index.
      val slot = (slotKey xor classKey xor 0xffffd81a.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val charArray = encodedStrings[slot]!!.toCharArray()
        // The shift depends on the encrypted first character, so each entry gets its own key
        // offset.
        val shift = KEY_TABLE[charArray[0].code and 0xff]
        val mixed = cipherKey xor classKey
        // Example: if mixed has a low byte of 10 and the shift is 20, evenKey is -10 and wraps to
        // 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in charArray.indices) {
          // Even and odd positions use separate keys, and each key evolves independently.
          if (i % 2 == 0) {
            charArray[i] = (charArray[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3, then mixes in the decrypted character; for
            // example, key 1 rotates to 32 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor charArray[i].code) and 0xff
          }
          else {
            charArray[i] = (charArray[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor charArray[i].code) and 0xff
          }
        }
        // Interning the result gives equal strings one shared instance.
        decodedStrings[slot] = String(charArray).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Holds either a linked value or the LinkageError that prevented linking, never replaced once
     * stored.
     */
    private class CallSiteCell(val value: Any?, val error: LinkageError?) {

      /**
       * A cached failure is rethrown on every access, so a site that failed to link keeps failing
       * the same way.
       */
      fun get(): Any? {
        if (error != null) {
          throw error
        }
        return value
      }

      companion object {
        /**
         * One cell per site index, from 0 to 24, readable and writable from any thread.
         */
        val cells = AtomicReferenceArray<CallSiteCell?>(25)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteCell {
          // compareAndSet lets the first stored result win when threads race, and every caller
          // gets that stored cell back.
          cells.compareAndSet(cell, null, CallSiteCell(value, error))
          return cells.get(cell)!!
        }

        /**
         * arguments[2] is the requested MethodType; any throwable that is not an Error becomes a
         * BootstrapMethodError, a LinkageError that linkSite caches.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) {
              throw ClassCastException()
            }
            // A site whose target type differs from the requested one is rejected rather than
            // returned.
            if (made.target.type() != arguments[2]) {
              throw WrongMethodTypeException()
            }
            return made
          }
          catch (error: Error) {
            throw error
          }
          catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
         * an identity handle of the class named in arguments[2].
         */
        fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
          try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
              throw BootstrapMethodError()
            }
            return MethodHandles.identity(arguments[2] as Class<*>)
              .invokeWithArguments(listOf(bootstrap.invokeWithArguments(*arguments)))
          }
          catch (error: Error) {
            throw error
          }
          catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
          }
        }

        /**
         * Maps each reflective failure to the matching LinkageError; a cause that is already a
         * LinkageError is returned as is.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
          val cause = thrown.cause
          if (cause is LinkageError) {
            return cause
          }
          var error: LinkageError = IncompatibleClassChangeError(thrown.message)
          if (thrown is IllegalAccessException) {
            error = IllegalAccessError(thrown.message)
          }
          if (thrown is NoSuchMethodException) {
            error = NoSuchMethodError(thrown.message)
          }
          if (thrown is NoSuchFieldException) {
            error = NoSuchFieldError(thrown.message)
          }
          // Chains the original cause when there is one, otherwise the reflective exception
          // itself.
          error.initCause(thrown.cause ?: thrown)
          return error
        }

        /**
         * Throws its argument unchanged; the declared RuntimeException return lets callers write
         * throw pass(...), and any Throwable escapes because Kotlin has no checked exceptions.
         */
        fun pass(thrown: Throwable): RuntimeException = throw thrown
      }
    }
  }
}
