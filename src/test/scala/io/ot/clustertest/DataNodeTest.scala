package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.nio.file.{Files, Paths}
import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

/**
 * `ot data -f fam -a fam` and `ot run -f fam`: the client waits for the family, and the script's `.fcsv` rows come from the data node;
 * the compute node drops the test's data sources when it is reset.
 */
class DataNodeTest {

  @Test def scriptTakesItsDataFromTheFamilysDataNode(): Unit = {
    val paths = new ConcurrentLinkedQueue[String]()
    val server = TestKit.httpServer { ex => paths.add(ex.getRequestURI.getPath); TestKit.respond(ex, 200, "ok") }
    Files.writeString(Paths.get("target/clustertest-users.csv"), "name\nalice\nbob\n")
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
    App.families = List("fam")
    val data = Members.start(conf, TestKit.freePort(), "pekko.cluster.roles = [data]\nnode.family = fam")
    try {
      TestKit.runTest("io.ot.clustertest.FamilyScript", s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
      assertEquals(List("/alice"), paths.asScala.toList)
      // the node, reset after the test, keeps none of its data sources for the next test
      val until = System.currentTimeMillis + 5000
      while (TestersNode.ds.nonEmpty && System.currentTimeMillis < until) Thread.sleep(100)
      assertEquals(Set(), TestersNode.ds.toSet)
    } finally { data.terminate(); server.stop(0) }
  }
}
