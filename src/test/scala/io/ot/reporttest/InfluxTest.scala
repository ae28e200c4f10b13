package io.ot.reporttest

import io.ot.TestKit
import org.junit.Assert.*
import org.junit.Test

import java.net.{HttpURLConnection, ServerSocket, URI}
import java.nio.file.Files
import scala.jdk.CollectionConverters.*
import scala.util.Try

class InfluxTest {

  /** With ot.influx on, the run's per-period points reach the InfluxDB stand-in. */
  @Test def runWritesItsPointsToInflux(): Unit = {
    val port = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }
    val out = Files.createTempFile("influx", ".txt")
    val influxd = new ProcessBuilder("python3", "stubs/influxdb/influxd.py", "--port", port.toString, "--out", out.toString, "--quiet")
      .inheritIO().start()
    val server = TestKit.httpServer(ex => TestKit.respond(ex, 200, "ok"))
    def lines = Files.readAllLines(out).asScala.toList
    try {
      val ping = URI.create(s"http://127.0.0.1:$port/ping").toURL
      var n = 0
      while (n < 50 && Try(ping.openConnection().asInstanceOf[HttpURLConnection].getResponseCode).toOption.isEmpty) { Thread.sleep(100); n += 1 }
      TestKit.runTest("io.ot.reporttest.SixHits",
        s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"
           |ot.influx { enable = true, url = "http://127.0.0.1:$port", db = "otdb", measurement = "ot" }""".stripMargin)
      n = 0
      while (n < 50 && !lines.exists(_.contains("transaction=home"))) { Thread.sleep(100); n += 1 }
      val home = lines.filter(_.startsWith("otdb\tot,application=SixHits,transaction=home "))
      assertTrue(lines.mkString("\n"), home.exists(l => l.contains("count=") && l.contains("pct50.0=") && l.contains("statut=\"all\"")))
      assertTrue(lines.mkString("\n"), lines.exists(l => l.startsWith("otdb\tot,application=SixHits,transaction=internal ") && l.contains("startedT=1i")))
    } finally {
      server.stop(0)
      influxd.destroy()
    }
  }
}
