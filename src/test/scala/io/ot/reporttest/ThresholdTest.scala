package io.ot.reporttest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

class ThresholdTest {

  /** The threshold, read from the period's "All Scenario" figures, stops the test and marks it failed. */
  @Test def thresholdStopsTheTest(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    try {
      TestKit.runTest("io.ot.reporttest.StopAtFirstHits", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""", seconds = 40)
      assertTrue("not marked failed", Client.existsError)
      assertTrue(Client.treshold.causes.toString, Client.treshold.causes.contains("hits seen"))
      assertTrue(s"${hits.get} hits", hits.get > 0 && hits.get < 20)
    } finally server.stop(0)
  }
}
