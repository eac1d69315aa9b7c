/*
 * Relays datagrams to peers through a TURN server over one underlying DatagramSocketWrapper.
 * Outgoing data goes to the server in one of three ways. It is framed as channel data when the
 * peer has a channel, sent as is when addressed to the server itself, or otherwise wrapped in a
 * STUN Send indication. Every packet arriving from the server address goes to
 * turnServerPacketHandler, which routes channel data by channel number to a per-peer handler or
 * the remaining-packets signal. It decodes any other packet as a STUN message and hands it to the
 * handlers registered for its message type. This class only reads the two channel maps, so callers
 * must fill them and keep them mutually consistent.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.util.containers.MultiMap
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.TurnPacketEvent
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import org.ice4j.StunException
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class TurnDatagramSocketWrapper(
  lifetime: Lifetime,
  private val turnServerAddress: InetSocketAddress,
  val stunStack: StunStack
) : IDatagramSocketWrapper {
  /**
   * The underlying socket, which ends with the constructor's lifetime.
   */
  val socket = DatagramSocketWrapper(lifetime)

  /**
   * Read by send to choose channel framing; peersByChannel is its reverse and is read only for
   * incoming packets.
   */
  val channelsByPeer = ConcurrentHashMap<InetSocketAddress, Char>()
  /**
   * Holds one handler per peer, so a second advise for the same address replaces the first.
   */
  val advisesByPeer = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  val peersByChannel = ConcurrentHashMap<Char, InetSocketAddress>()
  /**
   * Fired for peer data that has no entry in advisesByPeer.
   */
  val remainingPacketsAdvise = Signal<TurnPacketEvent>()
  /**
   * A concurrent multimap, so several handlers may listen for the same STUN message type.
   */
  private val messageEvents = MultiMap.createConcurrent<Char, (Message) -> Unit>()

  init {
    logger.info(initStrings["\u99a9\u98e7\u5d04\u47ab\u9fe7"] + turnServerAddress)
    // Only packets whose source is the TURN server reach turnServerPacketHandler.
    socket.adviseOnSpecificAddressPackets(lifetime, turnServerAddress, ::turnServerPacketHandler)
  }

  /**
   * A registered per-peer handler takes the data; otherwise it falls through to the
   * remaining-packets signal.
   */
  fun dispatchDataFromPeer(peerAddress: InetSocketAddress, data: ByteArray) {
    advisesByPeer[peerAddress]?.let{ handler ->
      handler.invoke(data)
    } ?: remainingPacketsAdvise.fire(TurnPacketEvent(peerAddress, data))
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localAddress

  fun adviseOnSpecificMessages(adviseLifetime: Lifetime, messageTypes: Array<Char>, handler: (Message) -> Unit) {
    for (messageType in messageTypes) {
      adviseOnSpecificMessage(adviseLifetime, messageType, handler)
    }
  }

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPacketsAdvise.advise(adviseLifetime) {
      handler.invoke(it.address, it.data)
    }
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // Removal is by address alone, so at termination it clears whatever handler is then registered
    // for that address.
    adviseLifetime.bracket({
                             advisesByPeer[address] = handler
                           }) {
      advisesByPeer.remove(address)
    }
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    // Channel lookup comes first, so a peer with a channel never gets a Send indication.
    val channel = channelsByPeer[address]
    if (channel != null) {
      logger.trace(packetLogStrings["\uD92F\uDE03\u2aac0\uf42f\u18d2\uc131\u5996\bt\u7a9c\u7e64"] + channel.toHex() + packetLogStrings["\uD92F\uDE03\u2aa84\uf420\u18ca\uc131\u5996<m"] + address)
      // The server receives the channel-framed buffer and forwards it to the peer bound to that
      // channel.
      socket.send(TurnChannelPacketUtils.formatPacket(channel, buffer), turnServerAddress)
    }
    else if (address == turnServerAddress) {
      if (logger.isTraceEnabled) {
        logger.trace(packetLogStrings["\uD92F\uDE03\u2aac8\uf420\u18d9\uc131\u5996<O\uc06a"] + address)
      }
      socket.send(buffer, address)
    }
    else {
      if (logger.isTraceEnabled) {
        logger.trace(packetLogStrings["\uD92F\uDE03\u2aacI\uf42d\u18c0\uc131\u59969\uc071\u9a00\u70e3"] + address)
      }
      // TODO: create transaction id management
      val transactionId = TransactionID.createNewTransactionID().bytes
      val indication = MessageFactory.createSendIndication(TransportAddress(address, Transport.UDP), buffer, transactionId)
      indication.setTransactionID(transactionId)
      // The indication is encoded with the shared stunStack and sent to the server, not to the
      // peer.
      socket.send(indication.encode(stunStack), turnServerAddress)
    }
  }

  // Channel data goes to the peer bound to its channel; anything else is decoded as a STUN message.
  private fun turnServerPacketHandler(packet: ByteArray) {
    // Both values are extracted from every packet; packetBytes is used only if the channel turns
    // out to be bound.
    val channelId = TurnChannelPacketUtils.getChannelNumberFromPacket(packet)
    val packetBytes = TurnChannelPacketUtils.getPacketBytes(packet)

    // An unknown channel number is not treated as channel data; the packet is decoded as STUN
    // instead.
    if (peersByChannel.containsKey(channelId)) {
      val peerAddress = peersByChannel.getValue(channelId)
      if (logger.isTraceEnabled) {
        logger.trace(packetLogStrings["\uDAFF\uDFFB|\uf4ba\u18ce\uc108\u598b2`rf) from "] + channelId.toHex() + packetLogStrings["\uDAFF\uDFFB{\uf4bc\u18cb\uc108\u598bf~RF"] + peerAddress)
      }

      dispatchDataFromPeer(peerAddress, packetBytes)
    }
    else {
      val message = try {
        Message.decode(packet, 0, packet.size)
      }
      catch (e: StunException) {
        logger.error(packetLogStrings["\uDAFF\uDFFB\u7f10\uf4bd\u18d5\uc11e\u53eei-=4bz\u700cU"], e)
        // An undecodable packet is logged and dropped.
        return
      }

      if (logger.isTraceEnabled) {
        logger.trace(packetLogStrings["\uDAFF\uDFFB\u7f10\uf4bd\u18cd\uc114\u53ec|evr4t(dK"] + message.messageType.toHex())
      }

      // Handlers are looked up by exact message type; with none registered, the message is only
      // logged as a warning.
      val events = messageEvents[message.messageType]
      if (events.isNotEmpty()) {
        for (event in events) {
          event.invoke(message)
        }
      }
      else {
        logger.warn(packetLogStrings["\uDAFF\uDFFB\u7f10\uf4be\u18c4\uc11a\u53e8,]aR>r}/F1`o('H+"] + message.messageType.toHex())
      }
    }
  }

  /**
   * The handler stays registered until adviseLifetime ends, and only that handler instance is then
   * removed.
   */
  private fun adviseOnSpecificMessage(adviseLifetime: Lifetime, messageType: Char, handler: (Message) -> Unit) {
    messageEvents.putValue(messageType, handler)
    adviseLifetime.onTermination {
      messageEvents.remove(messageType, handler)
    }
  }

  private fun Char.toHex(): String {
    // Formats the character code in hex with at least two digits, e.g. code 5 gives "0x05" and
    // code 0x0101 gives "0x101".
    return "0x%02x".format(this.code.toShort())
  }

  companion object {
    private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)
    private val initStrings: InitStrings = InitStrings()
    private val packetLogStrings: PacketLogStrings = PacketLogStrings()
  }
}
