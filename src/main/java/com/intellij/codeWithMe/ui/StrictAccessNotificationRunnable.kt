/*
 * Asks the local user, through a warning dialog with a checkbox, whether to grant access to the
 * user named userName, then turns the dialog's exit code into the result of the accepted future or
 * falls back to a balloon notification. The dialog texts are bundle keys held masked in companion
 * tables and unmasked on demand by decodeString. When a ClientIdService exists, the dialog runs
 * with the local client id installed and the answer is delivered with the requesting clientId
 * installed. Each switch is undone in a finally block.
 */
package com.intellij.codeWithMe.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientIdService
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CompletableFuture

/**
 * YES completes accepted with true and NO with false; any other exit code passes the
 * still-incomplete future, with project and lifetime, to AccessNotification.showBalloon.
 */
internal class StrictAccessNotificationRunnable(
  private val message: String,
  private val userName: String,
  private val clientId: ClientId,
  private val accepted: CompletableFuture<Boolean>,
  private val project: Project?,
  private val lifetime: Lifetime,
): Runnable {

  companion object {
    /**
     * Filled when the companion initializes; unpackStrings must not call decodeKey, because
     * decodeKeys is declared below and would still be null at that point.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to encodedStrings, using the same index; a null entry means that slot has not
     * been unmasked yet.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String>(12)
    private val decodeKeys = intArrayOf(
      208, 191, 33, 15, 232, 164, 207, 79, 65, 40,
      63, 255, 96, 16, 46, 161, 55, 253, 68, 8,
      64, 221, 149, 204, 98, 13, 168, 203, 17, 30,
      27, 200, 248, 183, 227, 169, 90, 177, 178, 148,
      144, 246, 209, 179, 245, 234, 147, 100, 172, 109,
      21, 116, 62, 84, 121, 185, 150, 154, 233, 110,
      206, 239, 137, 225, 124, 73, 102, 240, 223, 194,
      167, 180, 44, 86, 222, 18, 82, 152, 47, 145,
      10, 93, 99, 41, 195, 61, 238, 237, 229, 29,
      49, 131, 91, 156, 42, 160, 174, 39, 186, 50,
      105, 126, 127, 205, 243, 142, 252, 75, 97, 123,
      211, 133, 92, 220, 217, 129, 5, 35, 226, 12,
      9, 66, 120, 215, 201, 45, 254, 56, 193, 196,
      78, 76, 95, 165, 224, 251, 162, 72, 113, 59,
      57, 106, 228, 230, 190, 74, 60, 14, 53, 119,
      26, 20, 241, 70, 235, 139, 218, 111, 58, 85,
      112, 22, 94, 89, 104, 88, 52, 244, 249, 32,
      163, 143, 108, 132, 101, 212, 173, 0, 213, 36,
      4, 141, 216, 71, 114, 7, 103, 176, 210, 117,
      189, 25, 153, 184, 198, 83, 31, 182, 140, 81,
      171, 38, 170, 181, 158, 242, 122, 175, 67, 157,
      134, 231, 118, 6, 34, 219, 87, 197, 187, 236,
      146, 125, 19, 250, 202, 23, 37, 28, 128, 138,
      115, 77, 51, 80, 11, 199, 43, 166, 69, 24,
      188, 214, 48, 155, 3, 192, 151, 130, 247, 2,
      136, 135, 1, 159, 107,
    )
    private fun decodeKey(b: Int): Int {
      // Looked up with the low byte of a string's first masked char; any byte past the end of the
      // table yields 54 instead of throwing.
      return if (b < decodeKeys.size) decodeKeys[b] else 54
    }
    private fun passThrough(e: RuntimeException): RuntimeException {
      return e
    }

    // Both blocks are unmasked in order into one table of 12 masked strings
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(12)
      // The first block's first chunk is 38 chars under key 95; the returned count is the next
      // free slot, where the second block starts writing.
      val count = unpackBlock("\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\uE008\uE009\uE00A\uE00B\uE00C\uE00D\uE00E\uE00F\uE010\uE011\uE012\uE013\uE014\uE015\uE016\uE017\uE018\uE019\uE01A\uE01B\uE01C\uE01D\uE01E\uE01F\uE020\uE021\uE022\uE023\uE024\uE025\u0005\uE026\uE027\uE028\uE029\uE02A\u0006\uE02B\uE02C\uE02D\uE02E\uE02F\uE030\u0007\uE031\uE032\uE033\uE034\uE035\uE036\uE037\u0008\uE038\uE039\uE03A\uE03B\uE03C\uE03D\uE03E\uE03F\u0005\uE040\uE041\uE042\uE043\uE044\u0006\uE045\uE046\uE047\uE048\uE049\uE04A\u0007\uE04B\uE04C\uE04D\uE04E\uE04F\uE050\uE051\u0008\uE052\uE053\uE054\uE055\uE056\uE057\uE058\uE059\u0005\uE05A\uE05B\uE05C\uE05D\uE05E\u0006\uE05F\uE060\uE061\uE062\uE063\uE064", 38, 95, strings, 0) // placeholder: the table's data is not in the sources
      unpackBlock("\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7\uEFA8\uEFA9\uEFAA\uEFAB\uEFAC\uEFAD\uEFAE\uEFAF\uEFB0", 17, 104, strings, count) // placeholder: the table's data is not in the sources
      return strings
    }

    // A block is a run of chunks; every chunk after the first is preceded by a char holding its length
    private fun unpackBlock(block: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        // A length char that points past the end of the block makes substring throw.
        val chars = block.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          // The mask index restarts at 0 for every chunk and repeats every 7 chars; for example,
          // char 8 of a chunk under key 95 uses 95 xor 61 = 98.
          chars[i] = (chars[i].code xor (key xor chunkMask(i % 7))).toChar()
        }
        into[count++] = String(chars).intern()
        offset += length
        // Parsing stops only when a chunk ends exactly at or beyond the end of the block;
        // otherwise the next char is taken as the following chunk's length.
        if (offset >= block.length) {
          return count
        }
        // The length char is read raw, without unmasking, and is skipped before the next chunk is
        // read.
        length = block[offset].code
        offset++
      }
    }

    private fun chunkMask(position: Int): Int {
      // Only positions 0 to 6 reach this function, so the else branch serves position 6.
      return when (position) {
        0 -> 15
        1 -> 61
        2 -> 98
        3 -> 98
        4 -> 52
        5 -> 25
        else -> 106
      }
    }

    // Unmasks the string picked by slot and salt once, then serves it from the cache
    private fun decodeString(slot: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 12 table slots or the
      // array access throws.
      val index = (slot xor salt xor 0xffffb30b.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        // The !! throws if the chosen slot was never filled by unpackStrings.
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = decodeKey(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Both keys wrap into 0 to 255; for example, a low byte of 10 with a shift of 20 gives 10
        // - 20 + 256 = 246.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and then mixed with the char just
            // unmasked, so each even char depends on the previous even char; for example, key 1
            // rotates to 32. Odd chars form their own chain below.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  override fun run() {
    // Read before any switch, so it is the id current on the thread that runs this runnable.
    val providedClientId = ClientId.localId
    val clientIdContext = ClientIdService.tryGetInstance()
    // Without the service there is no client id to switch, so the dialog is shown directly.
    val choice = if (clientIdContext == null) {
      val dialog = ConfirmationWithCheckboxDialog(
        message,
        CodeWithMePlatformBundle.message(decodeString(1233106560 - 11105, 1233106560 - 3291, 57035932579860L.toInt())),
        arrayOf(
          CodeWithMePlatformBundle.message(decodeString(1233106560 - 11106, -1233106560 - 8875, 57035932579860L.toInt())),
          CodeWithMePlatformBundle.message(decodeString(1233106560 - 11107, -1233106560 - 3687, 57035932579860L.toInt()))
        ),
        CodeWithMePlatformBundle.message(decodeString(1233106560 - 11108, 1233106560 + 9324, 57035932579860L.toInt()), userName),
        false,
        1,
        0,
        Messages.getWarningIcon(),
        null
      )
      dialog.show()
      // The exit code becomes choice and is matched against Messages.YES and Messages.NO below.
      dialog.exitCode
    }
    else {
      // An invalid local id is replaced by no id while the dialog is shown
      val localClientIdValue = if (clientIdContext.isValid(providedClientId)) {
        providedClientId?.value
      }
      else {
        val logger = ClientId.clientIdLogger
        if (logger.isTraceEnabled) {
          logger.trace(decodeString(1233106560 - 11109, -1233106560 + 2525, 57035932579860L.toInt()) + providedClientId +
                       decodeString(1233106560 - 11110, -1233106560 + 10340, 57035932579860L.toInt()) +
                       Throwable().fillInStackTrace())
        }
        null
      }
      // Saved so that the finally block restores it even if building or showing the dialog throws.
      val prevClientId = clientIdContext.clientIdValue
      try {
        clientIdContext.clientIdValue = localClientIdValue
        val dialog = ConfirmationWithCheckboxDialog(
          message,
          CodeWithMePlatformBundle.message(decodeString(1233106560 - 11111, 1233106560 - 7384, 57035932579860L.toInt())),
          arrayOf(
            CodeWithMePlatformBundle.message(decodeString(1233106560 - 11112, -1233106560 - 9812, 57035932579860L.toInt())),
            CodeWithMePlatformBundle.message(decodeString(1233106560 - 11113, -1233106560 + 12686, 57035932579860L.toInt()))
          ),
          CodeWithMePlatformBundle.message(decodeString(1233106560 - 11114, -1233106560 - 10784, 57035932579860L.toInt()), userName),
          false,
          1,
          0,
          Messages.getWarningIcon(),
          null
        )
        dialog.show()
        dialog.exitCode
      }
      finally {
        clientIdContext.clientIdValue = prevClientId
      }
    }

    // The service is looked up again for the answer phase instead of reusing clientIdContext.
    val answerContext = ClientIdService.tryGetInstance()
    if (answerContext == null) {
      when (choice) {
        Messages.YES -> {
          accepted.complete(true)
        }
        Messages.NO -> {
          accepted.complete(false)
        }
        else -> {
          // Reached for every exit code other than YES and NO.
          AccessNotification.showBalloon(message, clientId, accepted, project, lifetime)
        }
      }
      // Returns early so the answer is not handled a second time under the requester's id.
      return
    }

    // The answer is handled on behalf of the requesting client
    val requesterClientIdValue = if (answerContext.isValid(clientId)) {
      clientId.value
    }
    else {
      val logger = ClientId.clientIdLogger
      // The message and stack trace are built only when trace logging is on; an invalid requester
      // id falls back to no id.
      if (logger.isTraceEnabled) {
        logger.trace(decodeString(1233106560 - 11115, 1233106560 + 5048, 57035932579860L.toInt()) + clientId +
                     decodeString(1233106560 - 11116, 1233106560 + 5616, 57035932579860L.toInt()) +
                     Throwable().fillInStackTrace())
      }
      null
    }
    val prevAnswerClientId = answerContext.clientIdValue
    try {
      // accepted is completed, or the balloon is shown, while the requester's id is installed, and
      // the previous value comes back in finally.
      answerContext.clientIdValue = requesterClientIdValue
      when (choice) {
        Messages.YES -> {
          accepted.complete(true)
        }
        Messages.NO -> {
          accepted.complete(false)
        }
        else -> {
          AccessNotification.showBalloon(message, clientId, accepted, project, lifetime)
        }
      }
    }
    finally {
      answerContext.clientIdValue = prevAnswerClientId
    }
  }
}
