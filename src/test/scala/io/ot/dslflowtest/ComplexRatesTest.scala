package io.ot.dslflowtest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

class ComplexRatesTest {

  /** ComplexProfile: the solver passes over the scripts until the rates stop improving, here to the exact ones. */
  @Test def complexProfileRatesConvergeOverSeveralPasses(): Unit = {
    val r = new Recorder
    try {
      TestKit.runTest(classOf[ComplexFiveTwo].getName, r.baseUrl)
      assertFalse("requests failed", Client.existsError)
      // targets TxA 5 and TxB 2 rps; OnlyA runs TxA, AandB runs TxA and TxB
      assertEquals(3.0, Client.loadProfile("OnlyA"), 0.02)
      assertEquals(2.0, Client.loadProfile("AandB"), 0.02)
    } finally r.server.stop(0)
  }
}
