/*
 * Runs the Exits profile against a Recorder and counts hits on each /x/ path, which shows how far
 * each exit step let its user go. No request may fail.
 */
package io.ot.dslflowtest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

class ExitsTest {

  /** ExitHere(If), StopUser(If), CloseStep, exitHere/close/stopUser/stopTest in code: 4 iterations per user at most. */
  @Test def exitsEndIterationsUsersAndTest(): Unit = {
    val r = new Recorder
    try {
      TestKit.runTest(classOf[Exits].getName, r.baseUrl)
      assertFalse("requests failed", Client.existsError)
      val got = List("a1", "a2", "b1", "b2", "c1", "c2", "d1", "d2", "e1", "e2", "g1", "g2", "h1").map(s => s -> r.count("/x/" + s))
      // Four hits is the most any path can get, from requestsNum 4.
      assertEquals(List("a1" -> 4, "a2" -> 0, "b1" -> 4, "b2" -> 2, "c1" -> 1, "c2" -> 0, "d1" -> 2, "d2" -> 1,
        "e1" -> 4, "e2" -> 0, "g1" -> 3, "g2" -> 0, "h1" -> 1), got)
    } finally r.server.stop(0)
  }
}
