package io.ot.dslflowtest

import io.ot.{Client, TestKit}
import org.junit.Assert.*
import org.junit.Test

class TemplatesTest {

  /** ${var} and $var in step fields, Vars/Template, tc/tco, app.vars, range values, an OTTemplate; a missing variable fails the step. */
  @Test def templatesExpandVariables(): Unit = {
    val r = new Recorder
    try {
      TestKit.runTest(classOf[Templates].getName, r.baseUrl + "\not.strictTamplateStr = false\napp.vars.appVar = \"cfg\"")
      assertEquals(("POST", "/t/hi-bob-cfg", "h-bob"), r.hits.peek() match { case (_, m, p, h) => (m, p, h) })
      assertEquals(List("/t/hi-bob-cfg", "/t/code/hi-bob-cfg.true.7", "/t/range/cfg", "/t/range/z", "/t/obj/o-bob"), r.paths)
      assertTrue("the missing variable is not reported", Client.existsError)
      assertTrue(Client.totalRep.values.exists(_.transactionStatData.errors.exists(_._3.contains("No variable named 'undefinedVar'"))))
    } finally r.server.stop(0)
  }
}
