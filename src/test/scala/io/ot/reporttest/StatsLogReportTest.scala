/*
 * Runs SixHits with reporting on and reads the tab-separated stats-log records that runTest
 * returns. It checks the RUN header, one user start and end, and six OK requests and groups. It
 * then checks that the HTML report under results/<runId> was built with a request total matching
 * the log.
 */
package io.ot.reporttest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

import java.nio.file.{Files, Paths}

class StatsLogReportTest {

  /** `run --report`: the stats log is complete when the report is built from it at the test's end. */
  @Test def runWithReportWritesTheStatsLogAndTheHtmlReport(): Unit = {
    val server = TestKit.httpServer(ex => TestKit.respond(ex, 200, "ok"))
    try {
      // With needReport set, the run also builds the HTML report from the stats log.
      Client.needReport = true
      val records = TestKit.runTest("io.ot.reporttest.SixHits", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
      // The first three tab fields name a record's kind, for example "USER SixHits START".
      val kinds = records.map(_.split("\t").take(3).mkString(" "))
      assertTrue(records.head.startsWith("RUN\tSixHits\tio.ot.reporttest.SixHits\t"))
      assertEquals(1, kinds.count(_ == "USER SixHits START"))
      assertEquals(1, kinds.count(_ == "USER SixHits END"))
      assertEquals(6, records.count(l => l.startsWith("REQUEST\thome\t") && l.contains("\tOK\t")))
      assertEquals(6, records.count(l => l.startsWith("GROUP\thome\t") && l.endsWith("\tOK")))

      val dir = Paths.get("results", Client.runId)
      assertTrue("no index.html", Files.exists(dir.resolve("index.html")))
      val requests = records.count(_.startsWith("REQUEST"))
      // Whitespace is stripped so the match does not depend on how the JSON is laid out.
      val global = Files.readString(dir.resolve("js/global_stats.json")).replaceAll("\\s", "")
      // The report's total must equal the REQUEST lines counted in the log, all ok.
      assertTrue(global, global.contains(s""""numberOfRequests":{"total":$requests,"ok":$requests,"ko":0}"""))
      assertTrue(Files.list(dir).anyMatch(_.getFileName.toString.startsWith("group_home-")))
    } finally server.stop(0)
  }
}
