package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.TimeUnit

/** `ot stop` stops the nodes of the cluster: a node process exits with 0. */
class StopCommandTest {

  @Test def stopEndsEveryNode(): Unit = {
    val conf = TestKit.config("")
    val node = Members.ot("node", "-p", "25251", "-w", "100", "-c", conf.getPath)
    val (stop, _) = Members.client("stop", conf, 0)
    try {
      assertTrue("the node did not stop", node.waitFor(150, TimeUnit.SECONDS))
      assertEquals(0, node.exitValue)
    } finally { node.destroyForcibly(); stop.terminate() }
  }
}
