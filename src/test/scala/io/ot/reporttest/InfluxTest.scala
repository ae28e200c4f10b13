/*
 * Runs the SixHits scenario against a stub HTTP server while an InfluxDB 1.x process, started from
 * a config written into a temp directory, listens on a free port. The test waits for /ping to
 * answer, then checks that the run's points can be queried back from InfluxDB. The stub server and
 * influxd are stopped in the finally block even when an assertion fails.
 */
package io.ot.reporttest

import io.ot.TestKit
import org.junit.Assert.*
import org.junit.Test

import java.net.{HttpURLConnection, URI, URLEncoder}
import java.nio.file.Files
import scala.util.Try

class InfluxTest {

  /** With ot.influx on, the run's per-period points land in the database and retention policy InfluxWriter created. */
  @Test def runWritesItsPointsToInflux(): Unit = {
    // Debian's InfluxDB 1.x (.ci/run installs it), on free ports and in a directory of its own.
    val (port, dir) = (TestKit.freePort(), Files.createTempDirectory("influx"))
    // Both bind addresses take free ports, so this instance does not collide with another InfluxDB
    // on the machine. All its meta, data and WAL directories sit in the temp directory.
    val conf = dir.resolve("influxdb.conf")
    Files.writeString(conf,
      s"""reporting-disabled = true
         |bind-address = "127.0.0.1:${TestKit.freePort()}"
         |[meta]
         |  dir = "$dir/meta"
         |[data]
         |  dir = "$dir/data"
         |  wal-dir = "$dir/wal"
         |[http]
         |  bind-address = "127.0.0.1:$port"
         |""".stripMargin)
    // Merged stdout and stderr go to influxd.log beside the config, where a startup failure can be
    // read.
    val influxd = new ProcessBuilder("influxd", "-config", conf.toString).redirectErrorStream(true)
      .redirectOutput(dir.resolve("influxd.log").toFile).start()
    val server = TestKit.httpServer(ex => TestKit.respond(ex, 200, "ok"))
    def query(q: String): String = {
      val c = URI.create(s"http://127.0.0.1:$port/query?q=${URLEncoder.encode(q, "UTF-8")}").toURL.openConnection()
      new String(c.getInputStream.readAllBytes(), "UTF-8")
    }
    try {
      val ping = URI.create(s"http://127.0.0.1:$port/ping").toURL
      var n = 0
      // Polls up to 100 times, 100 ms apart (about 10 s). A refused connection throws, and Try
      // turns it into None so the loop keeps waiting. After the last try the test goes on whether
      // or not the server answered.
      while (n < 100 && Try(ping.openConnection().asInstanceOf[HttpURLConnection].getResponseCode).toOption.isEmpty) { Thread.sleep(100); n += 1 }
      TestKit.runTest("io.ot.reporttest.SixHits",
        s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"
           |ot.influx { enable = true, url = "http://127.0.0.1:$port", db = "otdb", measurement = "ot" }""".stripMargin)
      // A "columns" header appears only when matching points exist, so this shows fields and tags
      // were written into otdb.defaultPolicy.ot.
      val home = query("""SELECT "count", "pct50.0" FROM "otdb"."defaultPolicy"."ot" WHERE "application" = 'SixHits' AND "transaction" = 'home' AND "statut" = 'all'""")
      assertTrue(home, home.contains(""""columns":["time","count","pct50.0"]"""))
      val internal = query("""SELECT "startedT" FROM "otdb"."defaultPolicy"."ot" WHERE "transaction" = 'internal'""")
      // ",1]" matches a row whose last value, startedT, is 1.
      assertTrue(internal, internal.contains(""""columns":["time","startedT"]""") && internal.contains(",1]"))
    } finally {
      server.stop(0)
      influxd.destroy()
    }
  }
}
