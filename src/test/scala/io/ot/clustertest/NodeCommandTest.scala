package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

/** `ot node -p 25251` and `ot run -p P`: the client, with no node of its own, runs the test on the node. */
class NodeCommandTest {

  @Test def clientRunsTheScenarioOnAComputeNode(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"
                                 |ot.client.node.timeout = 30s""".stripMargin)
    val node = Members.start(conf, 25251, "pekko.cluster.roles = [compute]\nnode.weight = 100")
    val (client, finished) = Members.client("scenarios.Example", conf, TestKit.freePort())
    try {
      assertTrue("the test did not finish", Members.await(finished, 120))
      assertFalse("requests failed", Client.existsError)
      assertEquals(20, hits.get)
      assertFalse("the client started a node of its own", Client.registred)
    } finally { client.terminate(); node.terminate(); server.stop(0) }
  }
}
