/*
 * Shows an action list popup whose header can open action groups as a side submenu and whose
 * footer shows the session's remaining time, plus a button for the host. The footer is kept
 * current by watching the session-enabled and time-left properties on a lifetime nested in the
 * popup's. Layout constraints and texts come from a companion string table. Its entries are
 * unmasked once when the class loads, and each lookup then unmasks one entry with a key-derived
 * rolling mask and caches the result.
 */
package com.jetbrains.rd.platform.codeWithMe.toolbar.combobox

import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.PresentationFactory
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.ListPopupStep
import com.intellij.openapi.util.Condition
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ColorUtil
import com.intellij.ui.popup.StateActionGroupPopup
import com.intellij.ui.popup.list.ListPopupImpl
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.PositionTracker
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rd.platform.codeWithMe.descriptor.StatusServiceHolder
import com.jetbrains.rd.platform.codeWithMe.users.UserManager
import com.jetbrains.rd.platform.codeWithMe.users.isHost
import java.time.Duration
import java.util.concurrent.TimeUnit
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.math.absoluteValue
import net.miginfocom.swing.MigLayout

/**
 * Passes the arguments on to StateActionGroupPopup. shouldShowDisabledActions and
 * preselectCondition are also kept as fields so header submenus are built with the same settings
 * as this list.
 */
class CWMPopup(
  group: DefaultActionGroup,
  val dataContext: DataContext,
  private val shouldShowDisabledActions: Boolean,
  onDispose: Runnable,
  maxRows: Int,
  autoSelection: Boolean,
  private val preselectCondition: Condition<AnAction>?
) : StateActionGroupPopup(
  "",
  group,
  dataContext,
  false,
  true,
  shouldShowDisabledActions,
  false,
  onDispose,
  maxRows,
  preselectCondition,
  null,
  autoSelection,
  { null }
), PositionTracker.Client<CWMPopup> {

  // Replaces myChild with the new popup and gives it every selection listener of this list, so
  // selection in the submenu reaches the same handlers. It is placed 2 pixels right of the
  // content, level with the header component. Both must be showing, since Swing's locationOnScreen
  // throws otherwise.
  private fun showHeaderSubMenu(nextStep: ListPopupStep<*>, component: JComponent) {
    myChild = createPopup(this, nextStep, null)
    if (myChild is ListPopupImpl) {
      for (listener in this.list.listSelectionListeners) {
        (myChild as ListPopupImpl).addListSelectionListener(listener)
      }
    }
    myChild.show(content, content.locationOnScreen.x + content.width + 2, component.locationOnScreen.y, true)
  }

  // Initializers run in declaration order, so these must stay above the init block that reads
  // them.
  private val statusService = StatusServiceHolder.getInstance(project)
  private val userManager = UserManager.getInstance(project)

  init {
    val seed = 101552183718185L.toInt()

    // Submenu steps resolve data against the context component taken from the given data context,
    // not against the popup itself.
    val context = DataManager.getInstance().getDataContext(PlatformCoreDataKeys.CONTEXT_COMPONENT.getData(dataContext))

    // The header gets the popup's lifetime and a callback that cancels the popup. Its group
    // callback builds a step with this popup's flags and opens it beside the content.
    setHeaderComponent(
      CWMComboboxHeader(project, createLifetime(), { cancel() }, { group: ActionGroup ->
        showHeaderSubMenu(createStep("", group, context, false, true, shouldShowDisabledActions, false,
                                     preselectCondition, null, PresentationFactory(), autoSelection), content)
      }).view
    )
    speedSearch.isEnabled = false


    val currentTariffsLabel = JLabel().apply { border = JBUI.Borders.empty(1, 0) }

    val buyButton = JButton(CodeWithMePlatformBundle.message(decrypt(1976960737, 1976989003, seed))).apply {
      addActionListener { }
    }
    // The three MigLayout arguments are the layout, column and row constraints, each read from the
    // string table.
    val bottomPanel = JPanel(MigLayout(decrypt(1976960736, 1976962097, seed),
                                       decrypt(1976960739, -1976968652, seed),
                                       decrypt(1976960738, -1976963001, seed)))
    bottomPanel.add(currentTariffsLabel)

    // The buy button is added only when a current user exists and is the host. For anyone else it
    // is never in the panel, although updateFooter still toggles it.
    val me = userManager.me.value
    if (me != null && me.isHost()) {
      bottomPanel.add(buyButton)
    }
    bottomPanel.border = JBUI.Borders.empty()
    bottomPanel.isOpaque = true
    setFooterComponent(bottomPanel)

    // Both subscriptions below end with this lifetime, so they do not outlive the popup.
    val lt = defineNestedLifetime()

    // Revalidating the panel lets the layout drop or restore the button's space when its
    // visibility changes.
    val updateFooter = {
      buyButton.isVisible = userManager.sessionEnabled.value
      bottomPanel.revalidate()
    }

    userManager.sessionEnabled.view(lt) { _, _ ->
      updateFooter()
    }

    // Each new time-left value rewrites the label and refreshes the footer.
    statusService.timeLeft().view(lt) { _, timeLeft ->
      currentTariffsLabel.text = formatDuration(timeLeft)
      updateFooter()
    }
  }

  override fun revalidate() {

  }

  @NlsSafe
  fun formatDuration(duration: Duration): String {
    val seed = 36957508111019L.toInt()
    val totalSeconds = duration.seconds.absoluteValue
    val disabledForeground = ColorUtil.toHex(UIUtil.getLabelDisabledForeground())
    val minutes = (totalSeconds % TimeUnit.HOURS.toSeconds(1)) / TimeUnit.MINUTES.toSeconds(1)
    val durationString = String.format(decrypt(-685458062, -685453653, seed), totalSeconds / TimeUnit.HOURS.toSeconds(1), minutes).let {
      // Only the minutes part, 0 to 59, is compared with the threshold. When it is at or below the
      // threshold, the text is wrapped in table strings around the error foreground colour in hex.
      if (minutes <= statusService.warningThresholdMinutes()) {
        decrypt(-685458064, 685454382, seed) + ColorUtil.toHex(UIUtil.getErrorForeground()) + "" + it + decrypt(-685458057, -685445596, seed)
      }
      else {
        it
      }
    }
    // The bundle message receives the formatted time and the disabled foreground colour in hex as
    // its two arguments.
    return CodeWithMePlatformBundle.message(decrypt(-685458058, 685454280, seed), durationString, disabledForeground)
  }

  override fun revalidate(tracker: PositionTracker<CWMPopup>) {
  }

  private companion object {
    /**
     * Cycled by a character's position within its chunk (j % 7) and XORed with the blob's own
     * mask.
     */
    private val CHUNK_MASKS = intArrayOf(116, 116, 85, 29, 5, 71, 1)

    // Each blob holds length-prefixed chunks; the first chunk is 8 characters long
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(20).also { strings ->
      var count = 0
      // Each pair is a blob and its mask, and chunks from both blobs fill one shared array in
      // order. More than 20 chunks in total would overflow it.
      for ((blob, mask) in listOf("\uE000\uE001\uE002\uE003\uE004\uE005\uE006\uE007\u0005\uE008\uE009\uE00A\uE00B\uE00C\u0006\uE00D\uE00E\uE00F\uE010\uE011\uE012\u0007\uE013\uE014\uE015\uE016\uE017\uE018\uE019\u0008\uE01A\uE01B\uE01C\uE01D\uE01E\uE01F\uE020\uE021\u0005\uE022\uE023\uE024\uE025\uE026\u0006\uE027\uE028\uE029\uE02A\uE02B\uE02C\u0007\uE02D\uE02E\uE02F\uE030\uE031\uE032\uE033\u0008\uE034\uE035\uE036\uE037\uE038\uE039\uE03A\uE03B\u0005\uE03C\uE03D\uE03E\uE03F\uE040\u0006\uE041\uE042\uE043\uE044\uE045\uE046\u0007\uE047\uE048\uE049\uE04A\uE04B\uE04C\uE04D\u0008\uE04E\uE04F\uE050\uE051\uE052\uE053\uE054\uE055\u0005\uE056\uE057\uE058\uE059\uE05A\u0006\uE05B\uE05C\uE05D\uE05E\uE05F\uE060\u0007\uE061\uE062\uE063\uE064\uE065\uE066\uE067\u0008\uE068\uE069\uE06A\uE06B\uE06C\uE06D\uE06E\uE06F\u0005\uE070\uE071\uE072\uE073\uE074\u0006\uE075\uE076\uE077\uE078\uE079\uE07A" to 65, "\uEFA0\uEFA1\uEFA2\uEFA3\uEFA4\uEFA5\uEFA6\uEFA7" to 7)) { // placeholder: the table's data is not in the sources
        var chunkLength = 8
        var pos = -1
        while (true) {
          // pos starts at -1 so the first chunk begins at 0. Later, this step skips the length
          // character read at the end of the previous pass.
          pos++
          val chars = blob.substring(pos, pos + chunkLength).toCharArray()
          var j = 0
          do {
            chars[j] = (chars[j].code xor (mask xor CHUNK_MASKS[j % 7])).toChar()
            j++
          } while (j < chars.size)
          strings[count++] = String(chars).intern()
          pos += chunkLength
          if (pos >= blob.length) break
          // The character after a chunk holds the next chunk's length as its code.
          chunkLength = blob[pos].code
        }
      }
    }

    private val decodedStrings = arrayOfNulls<String>(20)

    /**
     * 256 entries, indexed by the low byte of an entry's first character.
     */
    private val SUBSTITUTION_TABLE = intArrayOf(
      105, 189, 110, 72, 239, 19, 15, 103, 66, 238,
      181, 220, 60, 101, 135, 11, 194, 134, 58, 156,
      168, 221, 22, 164, 155, 250, 244, 149, 122, 235,
      140, 214, 202, 129, 119, 13, 73, 121, 195, 109,
      96, 30, 123, 227, 205, 196, 228, 39, 37, 33,
      77, 125, 131, 241, 50, 148, 230, 177, 124, 118,
      85, 45, 184, 242, 108, 48, 175, 88, 97, 82,
      75, 74, 160, 24, 91, 71, 0, 225, 29, 114,
      166, 44, 146, 211, 51, 207, 253, 61, 169, 28,
      17, 139, 81, 136, 63, 26, 154, 128, 255, 174,
      90, 182, 31, 80, 52, 132, 32, 179, 62, 201,
      151, 203, 95, 65, 162, 206, 47, 64, 84, 176,
      115, 219, 36, 106, 94, 86, 191, 137, 27, 210,
      12, 215, 98, 245, 104, 1, 150, 216, 161, 249,
      234, 42, 172, 113, 100, 83, 8, 173, 204, 237,
      144, 163, 112, 99, 183, 209, 126, 153, 54, 18,
      67, 157, 92, 2, 226, 76, 78, 68, 43, 46,
      34, 167, 248, 188, 243, 152, 14, 222, 102, 57,
      224, 192, 41, 23, 21, 141, 10, 142, 185, 5,
      213, 116, 208, 187, 240, 87, 127, 197, 186, 4,
      251, 159, 59, 252, 133, 69, 7, 56, 6, 254,
      147, 246, 49, 138, 247, 199, 171, 16, 25, 200,
      111, 229, 218, 180, 120, 233, 170, 145, 231, 117,
      232, 143, 212, 55, 3, 217, 40, 38, 107, 236,
      190, 193, 198, 223, 165, 20, 79, 158, 89, 130,
      9, 35, 70, 93, 178, 53
    )

    // Decodes an entry of the encoded string table and caches the result
    fun decrypt(index: Int, key: Int, seed: Int): String {
      // The slot must fall in 0..19 and point at a filled entry of encodedStrings, or the lookup
      // throws.
      val slot = (index xor seed xor 0x37d8) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val shift = SUBSTITUTION_TABLE[chars[0].code and 0xff]
        val mixed = key xor seed
        // Both starting masks are a byte of key xor seed minus the shift, wrapped into 0..255. For
        // example, a byte of 10 with a shift of 30 gives -20 + 256 = 236.
        var evenMask = (mixed and 0xff) - shift
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions use separate masks. After each character its mask is rotated
        // right by 3 within 8 bits and XORed with the decoded character, so each output depends on
        // earlier ones of the same parity. For example, 11 rotates to 1 | 96 = 97.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenMask).toChar()
            evenMask = ((evenMask ushr 3 or (evenMask shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddMask).toChar()
            oddMask = ((oddMask ushr 3 or (oddMask shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Each slot is decoded once, and later calls return the cached string.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
