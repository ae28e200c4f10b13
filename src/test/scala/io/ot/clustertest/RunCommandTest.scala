/*
 * Runs the ot command line as a child JVM against a local HTTP server and checks its exit status,
 * the requests it makes and the log file it writes. The first test passes a rate and expects that
 * rate's pacing in the log. The second passes a config that fails to load and expects exit code 1.
 */
package io.ot.clustertest

import io.ot.*
import org.junit.Assert.*
import org.junit.Test

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import scala.jdk.CollectionConverters.*

/** `ot run -s <Script> -n --rps X` as a process: the script runs at that rate, logs DEBUG to its own file, and the process exits with 0. */
class RunCommandTest {

  @Test def scriptRunsAtTheGivenRateLogsToItsFileAndExitsZero(): Unit = {
    val hits = new AtomicInteger()
    val server = TestKit.httpServer { ex => hits.incrementAndGet(); TestKit.respond(ex, 200, "ok") }
    val conf = TestKit.config(s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"""")
    val before = System.currentTimeMillis()
    // At 0.5 requests a second the interval is 1 / 0.5 = 2 s, which the log must show as pacing
    // 2000.00 ms.
    val p = Members.ot("run", "-s", "io.ot.clustertest.RateScript", "-n", "--rps", "0.5", "-c", conf.getPath)
    try {
      assertTrue("the run did not exit", p.waitFor(150, TimeUnit.SECONDS))
      assertEquals(0, p.exitValue)
      assertTrue(hits.get > 0)
      // Only log files modified since this run began count, so files left by earlier runs are not
      // matched.
      val logs = new File("logs").listFiles().filter(f => f.getName.startsWith("io.ot.clustertest.RateScript-") && f.lastModified >= before)
      assertEquals(1, logs.length)
      val lines = Files.readAllLines(logs.head.toPath).asScala
      assertTrue("logbackd.xml logs DEBUG", lines.exists(_.contains(" DEBUG ")))
      assertTrue("0.5 requests a second paces the script 2 s apart", lines.exists(_.contains("pacing 2000.00 ms")))
    } finally { p.destroyForcibly(); server.stop(0) }
  }

  @Test def aConfigThatFailsToLoadExitsOne(): Unit = {
    val p = Members.ot("run", "-s", "io.ot.clustertest.RateScript", "-n", "-c", TestKit.config("app.sqlDatabase = [{ componentName = db }]").getPath)
    try {
      assertTrue("the run did not exit", p.waitFor(60, TimeUnit.SECONDS))
      assertEquals(1, p.exitValue)
    } finally p.destroyForcibly()
  }
}
