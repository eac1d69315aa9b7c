/*
 * Wraps one UDP socket on an ephemeral port and routes incoming datagrams by sender. A daemon
 * thread reads until the socket is closed, which happens when the constructor's lifetime ends.
 * Each datagram goes to the handler registered for its exact sender address, or else to the
 * remaining-packets signal. Every registration lasts as long as the lifetime passed with it.
 */
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.onTermination
import com.jetbrains.rd.util.reactive.Signal
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap

data class TurnPacketEvent(val address: InetSocketAddress, val data: ByteArray)

interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?
  fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
  fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)
  fun send(buffer: ByteArray, address: InetSocketAddress)
}

/** A UDP socket on a free local port; each datagram goes to the handler advised for its sender, else to the remaining-packets advisers. */
class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  private val socket = DatagramSocket(0)
  private val advisesByAddress = ConcurrentHashMap<InetSocketAddress, (ByteArray) -> Unit>()
  private val remainingPackets = Signal<TurnPacketEvent>()

  init {
    lifetime.onTermination { socket.close() }
    Thread({
      // 65536 bytes exceeds any UDP payload, so no datagram is cut short.
      val buffer = ByteArray(65536)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        // Closing the socket makes receive throw SocketException, which ends the loop.
        try { socket.receive(packet) } catch (e: SocketException) { break }
        val sender = packet.socketAddress as InetSocketAddress
        // The data is copied out because the next receive reuses the buffer.
        val data = packet.data.copyOfRange(packet.offset, packet.offset + packet.length)
        // Handlers run on this reader thread, so a slow handler delays every later datagram.
        advisesByAddress[sender]?.invoke(data) ?: remainingPackets.fire(TurnPacketEvent(sender, data))
      }
    }, "DatagramSocketWrapper").apply { isDaemon = true }.start()
  }

  override val localAddress: InetSocketAddress?
    get() = socket.localSocketAddress as InetSocketAddress?

  override fun adviseOnRemainingPackets(adviseLifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingPackets.advise(adviseLifetime) { handler(it.address, it.data) }
  }

  override fun adviseOnSpecificAddressPackets(adviseLifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // A second advise for the same address replaces the first, and ending either lifetime removes
    // whichever handler is registered at that moment.
    adviseLifetime.bracket({ advisesByAddress[address] = handler }) { advisesByAddress.remove(address) }
  }

  override fun send(buffer: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(buffer, buffer.size, address))
  }
}
