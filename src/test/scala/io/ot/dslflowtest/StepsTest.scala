package io.ot.dslflowtest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

class StepsTest {

  /** init, named transaction with think times (one last, as the script's last step is), nested script, count and map ranges, code steps, in order. */
  @Test def stepsRunInOrder(): Unit = {
    val r = new Recorder
    try {
      val records = TestKit.runTest(classOf[Steps].getName, r.baseUrl)
      assertFalse("requests failed", Client.existsError)
      assertEquals("a transaction ending in a think time is recorded", 1, records.count(_.startsWith("GROUP\ttx\t")))
      assertEquals(List("/s/init", "/s/first/i1", "/s/tx", "/s/afterThink", "/s/nested", "/s/count", "/s/count",
        "/s/v/a/1", "/s/v2/a", "/s/v/b/2", "/s/v2/b", "/s/last/c0c1"), r.paths)
      val times = r.hits.toArray(Array[(Long, String, String, String)]()).map(_._1)
      assertTrue("think time", times(3) - times(2) >= 400)
    } finally r.server.stop(0)
  }
}
