/*
 * Runs a TurnDatagramSocketWrapper against a plain loopback DatagramSocket that acts as the
 * server. Data for a peer with a bound channel must go out as a channel packet, data for the
 * server address must go out unchanged, and data for any other peer must go out wrapped in a STUN
 * Send indication. Incoming channel packets must reach the handler registered for their peer or,
 * when that peer has none, the remaining-packets handlers. STUN messages must reach the handlers
 * for their type, and once the lifetime ends nothing more may be delivered.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.DataAttribute
import org.ice4j.attribute.XorPeerAddressAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.stack.StunStack
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class TurnDatagramSocketWrapperTest {
  private val loopback = InetAddress.getLoopbackAddress()

  @Test
  fun `sends by the right path and hands what the server sends to the right handler`() {
    // A 5 second soTimeout makes receive() throw instead of blocking forever if the wrapper sends
    // nothing.
    val server = DatagramSocket(0, loopback).apply { soTimeout = 5000 }
    val serverAddress = InetSocketAddress(loopback, server.localPort)
    val lifetime = LifetimeDefinition()
    val stunStack = StunStack()
    val wrapper = TurnDatagramSocketWrapper(lifetime, serverAddress, stunStack)
    // The wrapper's own port, which the server sends its datagrams back to.
    val wrapperAddress = InetSocketAddress(loopback, wrapper.localAddress!!.port)
    fun receive(): ByteArray = DatagramPacket(ByteArray(2048), 2048).also { server.receive(it) }.let { it.data.copyOf(it.length) }
    fun sendFromServer(bytes: ByteArray) = server.send(DatagramPacket(bytes, bytes.size, wrapperAddress))

    val boundPeer = InetSocketAddress(loopback, 40001)
    val otherPeer = InetSocketAddress(loopback, 40002)
    // Fills the maps directly: boundPeer has a channel in both directions, while otherPeer is only
    // known under channel 0x4002, so sending to it cannot use a channel.
    wrapper.channelsByPeer[boundPeer] = '\u4001'
    wrapper.peersByChannel['\u4001'] = boundPeer
    wrapper.peersByChannel['\u4002'] = otherPeer
    val fromBoundPeer = LinkedBlockingQueue<ByteArray>()
    val remaining = LinkedBlockingQueue<Pair<InetSocketAddress, ByteArray>>()
    val responses = LinkedBlockingQueue<Message>()
    wrapper.adviseOnSpecificAddressPackets(lifetime, boundPeer) { fromBoundPeer.put(it) }
    wrapper.adviseOnRemainingPackets(lifetime) { address, data -> remaining.put(address to data) }
    wrapper.adviseOnSpecificMessages(lifetime, arrayOf(Message.BINDING_ERROR_RESPONSE)) { responses.put(it) }

    wrapper.send(byteArrayOf(1, 2, 3), boundPeer)
    // Channel data framing: the two-byte channel number 0x4001, the two-byte length 3, then the
    // payload.
    assertArrayEquals(byteArrayOf(0x40, 0x01, 0, 3, 1, 2, 3), receive())
    wrapper.send(byteArrayOf(4, 5), serverAddress)
    assertArrayEquals(byteArrayOf(4, 5), receive())
    wrapper.send(byteArrayOf(6, 7, 8), otherPeer)
    val indication = receive().let { Message.decode(it, 0, it.size) }
    assertEquals(Message.SEND_INDICATION, indication.messageType)
    // The XOR-PEER-ADDRESS is XORed with the magic cookie and, for IPv6, with the transaction ID,
    // so getAddress needs that ID.
    val peer = indication.getAttribute(Attribute.XOR_PEER_ADDRESS) as XorPeerAddressAttribute
    assertEquals(otherPeer, peer.getAddress(indication.transactionID))
    assertArrayEquals(byteArrayOf(6, 7, 8), (indication.getAttribute(Attribute.DATA) as DataAttribute).data)

    // formatPacket builds the same framing the wrapper sends, so the wrapper must map 0x4001 back
    // to boundPeer and pass on only the payload.
    sendFromServer(TurnChannelPacketUtils.formatPacket('\u4001', byteArrayOf(9, 10)))
    assertArrayEquals(byteArrayOf(9, 10), fromBoundPeer.poll(5, TimeUnit.SECONDS))
    sendFromServer(TurnChannelPacketUtils.formatPacket('\u4002', byteArrayOf(11)))
    // a peer with no handler of its own: the remaining-packets advisers get it
    val (unadvisedPeer, unadvisedData) = remaining.poll(5, TimeUnit.SECONDS)!!
    assertEquals(otherPeer, unadvisedPeer)
    assertArrayEquals(byteArrayOf(11), unadvisedData)

    // Gives the error response a transaction ID of bytes 0 to 11; 400 is its error code.
    val response = MessageFactory.createBindingErrorResponse(400.toChar()).apply { setTransactionID(ByteArray(12) { it.toByte() }) }
    sendFromServer(response.encode(stunStack))
    assertEquals(Message.BINDING_ERROR_RESPONSE, responses.poll(5, TimeUnit.SECONDS)!!.messageType)

    // After the lifetime ends, no handler may fire: the 500 ms wait gives a late packet time to
    // arrive and fail the test.
    lifetime.terminate()
    sendFromServer(TurnChannelPacketUtils.formatPacket('\u4001', byteArrayOf(12)))
    assertNull(fromBoundPeer.poll(500, TimeUnit.MILLISECONDS))
    assertNull(remaining.poll(10, TimeUnit.MILLISECONDS))
    server.close()
  }
}
