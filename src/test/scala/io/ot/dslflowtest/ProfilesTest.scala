package io.ot.dslflowtest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

class ProfilesTest {

  /** ComplexProfile: rates solved from the transactions each script runs, probe, then the run ends by itself. */
  @Test def complexProfileSolvesScriptRatesAndRuns(): Unit = {
    val r = new Recorder
    try {
      TestKit.runTest(classOf[Complex].getName, r.baseUrl)
      assertFalse("requests failed", Client.existsError)
      // targets TxA 3 and TxB 1 rps; OnlyA runs TxA, AandB runs TxA and TxB
      assertEquals(2.0, Client.loadProfile("OnlyA"), 0.01)
      assertEquals(1.0, Client.loadProfile("AandB"), 0.01)
      assertTrue(r.paths.toString, r.count("/p/a") > r.count("/p/b") && r.count("/p/b") > 0)
    } finally r.server.stop(0)
  }
}
