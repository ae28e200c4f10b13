/*
 * Runs LongScenario from a client in this JVM on port 25251 and, once the HTTP server has seen a
 * request, sends ot stop -t from a separate process; the test passes when the client's finish
 * latch is counted down within 150 seconds.
 */
package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

/** `ot stop -t` from another process stops the running test. */
class StopTestCommandTest {

  @Test def stopTestEndsTheRunningTest(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
    // LongScenario alone takes five minutes
    val (client, finished) = Members.client("io.ot.clustertest.LongScenario", conf, 25251)
    // Null until launched, so the finally block destroys only a process that was started.
    var stop: Process = null
    try {
      val until = System.currentTimeMillis + 120000
      while (hits.get == 0 && System.currentTimeMillis < until) Thread.sleep(200)
      stop = Members.ot("stop", "-t", "-c", conf.getPath)
      assertTrue("the test was not stopped", Members.await(finished, 150))
    } finally { if (stop != null) stop.destroyForcibly(); client.terminate(); server.stop(0) }
  }
}
