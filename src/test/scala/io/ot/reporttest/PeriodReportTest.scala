/*
 * Checks the statistics of a run: a real SixHits run's final totals, then hand-built transactions
 * folded into one period by Client.foldStats. It also merges two StatData values with
 * Client.addStatData. The second test resets the shared Client maps so leftover state does not
 * leak into other tests.
 */
package io.ot.reporttest

import io.ot.{Client, TestKit}
import io.ot.Client.{RequestStat, ScriptStat, StatData}
import org.junit.Assert.*
import org.junit.Test

import org.slf4j.LoggerFactory

import java.util.concurrent.atomic.AtomicInteger
import scala.collection.mutable

class PeriodReportTest {

  /** Responses that take longer each time: the final report's min is the first one, not 0. */
  @Test def finalReportShowsTheRunsFigures(): Unit = {
    val hits = new AtomicInteger()
    // The n-th hit sleeps 20 × n ms, so six hits take 20 to 120 ms. Hence min ≥ 20 and max ≥ 120.
    val server = TestKit.httpServer { ex => Thread.sleep(20L * hits.incrementAndGet()); TestKit.respond(ex, 200, "ok") }
    try {
      TestKit.runTest("io.ot.reporttest.SixHits", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
      val home = Client.totalRep("home").transactionStatData
      assertEquals(6, home.count)
      assertEquals(0, home.countError)
      assertTrue(s"min ${home.min}", home.min >= 20 && home.min < home.max)
      assertTrue(s"max ${home.max}", home.max >= 120 && home.max < 1000)
      assertTrue(s"mean ${home.mean}", home.mean > home.min && home.mean < home.max)
    } finally server.stop(0)
  }

  /**
   * One period folds the queued transactions into min, max, mean and nearest-rank percentiles,
   * plus the "All Scenario" entry; merging two periods weighs each figure by the period's hits.
   */
  @Test def periodFiguresAndTheirMerge(): Unit = {
    // Client's stats maps and percentile list are shared globals, so they are reset before
    // queuing.
    Client.scriptStats.clear()
    Client.percentile = List(50, 75, 95, 99)
    val ms = 1000000L
    def hit(t: Long, i: Int): Unit = {
      // Times are in nanoseconds. Hit i starts at i × 100 ms and ends t ms later.
      val r = RequestStat(i * 100 * ms, (i * 100 + t) * ms, 1, 0, "t", Nil, t * ms, 100, 0)
      Client.scriptStats.getOrElseUpdate("t", mutable.Queue()) += ScriptStat(r, "1", List(r.copy()))
    }
    // Queues hits of 10, 20 and 90 ms at indexes 0, 1 and 2.
    List(10L, 20L, 90L).zipWithIndex.foreach(hit)
    Client.foldStats(LoggerFactory.getLogger(getClass))
    val t = Client.rep("t").transactionStatData
    // Mean is (10 + 20 + 90) / 3 = 40. sb is 3 hits × the 100 passed to each request.
    assertEquals((10.0, 90.0, 40.0, 3, 300L), (t.min, t.max, t.mean, t.count, t.sb))
    // Nearest rank over sorted [10, 20, 90]: ceil(0.5 × 3) = 2 gives 20, and ceil(0.75 × 3) = 3
    // gives 90, as do 95 and 99.
    assertEquals(Map("50" -> 20.0, "75" -> 90.0, "95" -> 90.0, "99" -> 90.0), t.proc)
    // With a single transaction the "All Scenario" entry differs only in its name.
    assertEquals(t.copy(name = Client.allTransactionsName), Client.rep(Client.allTransactionsName).transactionStatData)
    hit(30, 3)
    Client.foldStats(LoggerFactory.getLogger(getClass))
    // rep holds only the latest period, here the one 30 ms hit, while totalRep adds it to the
    // first period: 4 hits, 400.
    assertEquals((1, 100L), (Client.rep("t").transactionStatData.count, Client.rep("t").transactionStatData.sb))
    assertEquals((4, 400L), (Client.totalRep("t").transactionStatData.count, Client.totalRep("t").transactionStatData.sb))
    Client.scriptStats.clear(); Client.rep.clear(); Client.totalRep.clear()

    val a = StatData("t", 0, 0, 10, 0, 10, 10, Map("50" -> 10.0), 3, 0, Nil, 0, 1)
    val b = StatData("t", 0, 0, 40, 0, 40, 40, Map("50" -> 40.0), 1, 0, Nil, 1, 2)
    // The weights are a's 3 hits and b's 1: (10 × 3 + 40 × 1) / 4 = 17.5, for both the mean and
    // the 50th percentile.
    val m = Client.addStatData(a, b)
    assertEquals(17.5, m.mean, 1e-9)
    assertEquals(17.5, m.proc("50"), 1e-9)
  }
}
