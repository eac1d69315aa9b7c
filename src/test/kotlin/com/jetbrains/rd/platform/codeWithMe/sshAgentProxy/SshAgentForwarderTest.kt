/*
 * Runs the real OpenSSH tools against an ssh-agent started for the test, with a SshAgentForwarder
 * placed in front of it. Listing identities and signing through the forwarder's socket must
 * succeed, and the signature must verify against the key. A sign request for a key the agent lacks
 * must fail rather than hang. The test needs ssh-agent, ssh-add and ssh-keygen on the path and a
 * system that has /dev/null.
 */
package com.jetbrains.rd.platform.codeWithMe.sshAgentProxy

import java.io.File
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SshAgentForwarderTest {
  @TempDir
  lateinit var tmp: Path
  private var agentPid: String? = null

  /**
   * Runs a command in the temp directory with stderr merged into the output, optionally with
   * SSH_AUTH_SOCK set to a socket. Input defaults to /dev/null so no tool waits on a terminal.
   * Returns the exit code and the output, and fails if the command runs past 30 seconds.
   */
  private fun run(vararg command: String, socket: String? = null, input: File = File("/dev/null")): Pair<Int, String> {
    val builder = ProcessBuilder(*command).directory(tmp.toFile()).redirectErrorStream(true)
    socket?.let { builder.environment()["SSH_AUTH_SOCK"] = it }
    builder.redirectInput(input)
    val process = builder.start()
    check(process.waitFor(30, TimeUnit.SECONDS)) { "${command.toList()} hangs" }
    return process.exitValue() to process.inputStream.bufferedReader().readText()
  }

  @AfterEach
  fun stopAgent() {
    // ssh-agent -s daemonises, so it outlives the test unless it is killed by the pid parsed from
    // its output.
    agentPid?.let { ProcessBuilder("kill", it).start().waitFor() }
  }

  @Test
  fun `an ssh client reaches the agent's identities and signatures through the forwarder`() {
    val agentSocket = tmp.resolve("agent.sock").toString()
    // -a makes the agent listen on the chosen socket, and -s prints Bourne shell commands, from
    // which SSH_AGENT_PID is read.
    val (_, agentOutput) = run("ssh-agent", "-s", "-a", agentSocket)
    agentPid = Regex("SSH_AGENT_PID=(\\d+)").find(agentOutput)!!.groupValues[1]
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-C", "forwarded-key", "-f", "key")
    run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "other")
    // Deleting the private key leaves only other.pub, whose key the agent does not hold.
    File(tmp.toFile(), "other").delete()
    assertEquals(0, run("ssh-add", "key", socket = agentSocket).first)

    val forwarder = SshAgentForwarder(SshAgentConnection(agentSocket))
    forwarder.start()
    val socket = forwarder.socketPath
    // Waits up to 100 × 50 ms = 5 s for the forwarder to create its socket file.
    repeat(100) { if (!File(socket).exists()) Thread.sleep(50) }

    val (listed, identities) = run("ssh-add", "-l", socket = socket)
    assertEquals(0, listed, identities)
    assertTrue(identities.contains("forwarded-key"), identities)

    File(tmp.toFile(), "data").writeText("signed through the forwarder")
    // Given a .pub file and SSH_AUTH_SOCK, ssh-keygen -Y sign asks the agent for the signature and
    // writes data.sig.
    val (signed, signOutput) = run("ssh-keygen", "-Y", "sign", "-f", "key.pub", "-n", "file", "data", socket = socket)
    assertEquals(0, signed, signOutput)
    // An allowed-signers line that ties the principal me to the key, which verification needs.
    File(tmp.toFile(), "allowed").writeText("me " + File(tmp.toFile(), "key.pub").readText())
    val (verified, verifyOutput) = run("ssh-keygen", "-Y", "verify", "-f", "allowed", "-I", "me", "-n", "file", "-s", "data.sig",
                                       input = File(tmp.toFile(), "data"))
    assertEquals(0, verified, verifyOutput)

    // the agent refuses a key it doesn't hold: the client gets a failure, not a hang
    assertNotEquals(0, run("ssh-keygen", "-Y", "sign", "-f", "other.pub", "-n", "file", "data", socket = socket).first)

    forwarder.close()
    forwarder.waitFor()
  }
}
