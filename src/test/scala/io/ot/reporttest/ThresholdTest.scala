package io.ot.reporttest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

class ThresholdTest {

  /**
   * The threshold, read from each period's "All Scenario" figures, stops the test and marks it
   * failed once the slow second answer (3 s) is seen; the periods while it is awaited, which saw
   * no hit, are not checked.
   */
  @Test def thresholdStopsTheTest(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => if (hits.incrementAndGet() == 2) Thread.sleep(3000); TestKit.respond(ex, 200, "ok") }
    try {
      TestKit.runTest("io.ot.reporttest.StopAtSlowAnswer", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""", seconds = 40)
      assertTrue("not marked failed", Client.existsError)
      assertTrue(Client.treshold.causes.toString, Client.treshold.causes.contains("slow answer"))
      assertTrue(s"${hits.get} hits", hits.get > 0 && hits.get < 20)
    } finally server.stop(0)
  }
}
