/*
 * Defines two scripts, each with transactions a, b and c (the second ends with a plain step
 * instead of c), and runs both at once under one user each. From the stats-log records it checks
 * that each transaction group holds only its own request. It also checks that each script group
 * holds all three requests and that each transaction starts where the previous one ended.
 */
package io.ot.reporttest

import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

class ThreeTransactions extends Script {
  def load: Load = Load("a" -> Load(Http("${baseUrl}/a")), "b" -> Load(Http("${baseUrl}/b")), "c" -> Load(Http("${baseUrl}/c")))
}
object ThreeTransactions extends ScriptObj { def apply(): Script = new ThreeTransactions }

class TransactionsThenStep extends Script {
  /**
   * "c" is a bare step outside any transaction, so its requests are recorded under the script's
   * group rather than a group named "c".
   */
  def load: Load = Load("a" -> Load(Http("${baseUrl}/a")), "b" -> Load(Http("${baseUrl}/b")), Http("${baseUrl}/c"))
}
object TransactionsThenStep extends ScriptObj { def apply(): Script = new TransactionsThenStep }

/**
 * Four requests per user, two scripts at 2 per second with one user each, replacing HomeScript.
 */
class BothScripts extends OneUser(4) {
  override def loadProfile: Map[ScriptObj, (Double, Int)] = Map(ThreeTransactions -> (2.0, 1), TransactionsThenStep -> (2.0, 1))
}

class TransactionStatsTest {

  /** Each transaction holds its own requests and starts where the one before it ended; the script's group holds them all. */
  @Test def eachTransactionReportsItsOwnRequestsAndStart(): Unit = {
    val server = TestKit.httpServer(ex => TestKit.respond(ex, 200, "ok"))
    try {
      val records = TestKit.runTest(classOf[BothScripts].getName, s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
        .map(_.split("\t").toList)
      // The backticks match the given group value, and takeRight(1) keeps the path letter of the
      // URL.
      def requests(group: String) = records.collect { case "REQUEST" :: `group` :: url :: _ => url.takeRight(1) }
      def groups(group: String) = records.collect { case "GROUP" :: `group` :: start :: end :: _ => (start, end) }
      for (tr <- List("a", "b", "c")) assertEquals(tr, requests(tr).distinct.mkString)
      for (script <- List("ThreeTransactions", "TransactionsThenStep")) {
        assertEquals(script, List("a", "b", "c"), requests(script).distinct.sorted)
        // Three requests per script group record: one run of a, b and c.
        assertEquals(script, groups(script).size * 3, requests(script).size)
      }
      // A "b" group's start must equal the end of some "a" group, and likewise for c after b.
      assertTrue(groups("b").forall(b => groups("a").exists(_._2 == b._1)))
      assertTrue(groups("c").forall(c => groups("b").exists(_._2 == c._1)))
    } finally server.stop(0)
  }
}
