package io.ot

import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

class ExampleScenarioTest {

  @Test def exampleScenarioRunsItsRequestsAndWritesTheStatsLog(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    try {
      val records = TestKit.runTest("scenarios.Example", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
      assertFalse("requests failed", Client.existsError)
      assertEquals(20, hits.get)
      assertEquals(20, records.count(l => l.startsWith("REQUEST\thome\t") && l.contains("\tOK\t")))
    } finally server.stop(0)
  }
}
