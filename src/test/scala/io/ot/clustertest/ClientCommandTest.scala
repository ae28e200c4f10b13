package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

/** `ot client` waits with no scenario; File ▸ Run sets the class and calls Client.runScenario, and the test runs. */
class ClientCommandTest {

  @Test def clientWaitsThenRunsTheChosenScenario(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
    val (client, finished) = Members.client("", conf, 25251)
    try {
      val until = System.currentTimeMillis + 120000
      while ((Client.weights == null || Client.weights.isEmpty) && System.currentTimeMillis < until) Thread.sleep(200)
      assertEquals(0, hits.get)
      Client.className = "scenarios.Example"
      Client.runScenario()
      assertTrue("the test did not finish", Members.await(finished, 120))
      assertEquals(20, hits.get)
    } finally { client.terminate(); server.stop(0) }
  }
}
