/*
 * Starts a compute node as a process and a client in this JVM running LongScenario, then runs ot
 * stop as a separate process once the HTTP server has seen a request. It checks that the client's
 * finish latch is counted down and that the node process then exits with 0.
 */
package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** `ot stop` while a test runs: the node first stops the test, so the client gets its end, then exits with 0. */
class StopDuringTestCommandTest {

  @Test def stopEndsTheRunningTestBeforeTheNode(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"
                                 |ot.client.node.timeout = 30s""".stripMargin)
    val node = Members.ot("node", "-p", "25251", "-w", "100", "-c", conf.getPath)
    // LongScenario alone takes five minutes
    val (client, finished) = Members.client("io.ot.clustertest.LongScenario", conf, TestKit.freePort())
    var stop: Process = null
    try {
      val until = System.currentTimeMillis + 120000
      // Waits up to two minutes for a first hit, so that stop is sent while the test is running
      // rather than before it starts.
      while (hits.get == 0 && System.currentTimeMillis < until) Thread.sleep(200)
      stop = Members.ot("stop", "-c", conf.getPath)
      assertTrue("the test was not ended", Members.await(finished, 150))
      assertTrue("the node did not stop", node.waitFor(60, TimeUnit.SECONDS))
      assertEquals(0, node.exitValue)
    } finally { if (stop != null) stop.destroyForcibly(); node.destroyForcibly(); client.terminate(); server.stop(0) }
  }
}
