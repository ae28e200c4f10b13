package io.ot

import com.sun.net.httpserver.HttpServer
import org.junit.Assert.*
import org.junit.Test

import java.io.File
import java.net.InetSocketAddress
import java.nio.file.{Files, Path, Paths}
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.jdk.CollectionConverters.*

class ExampleScenarioTest {

  @Test def exampleScenarioRunsItsRequestsAndWritesTheStatsLog(): Unit = {
    val hits = new AtomicInteger()
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", ex => {
      hits.incrementAndGet()
      val body = "ok".getBytes
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    server.start()
    val conf = File.createTempFile("example", ".conf")
    Files.writeString(conf.toPath,
      s"""include file("${new File("conf/application.conf").getAbsolutePath}")
         |app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}"
         |""".stripMargin)
    val started = System.currentTimeMillis()
    val finished = new CountDownLatch(1)
    val system = App.startupTest("scenarios.Example", conf, 25251, "", onTestFinished = () => finished.countDown())
    try {
      assertTrue("the test did not finish", finished.await(120, TimeUnit.SECONDS))
      assertFalse("requests failed", Client.existsError)
      assertEquals(20, hits.get)
      val logs = Files.list(Paths.get("results")).iterator.asScala
        .map(_.resolve("simulation.log")).filter(p => Files.exists(p) && Files.getLastModifiedTime(p).toMillis >= started).toList
      assertEquals(1, logs.size)
      val records = Files.readAllLines(logs.head).asScala
      assertEquals(20, records.count(l => l.startsWith("REQUEST\thome\t") && l.contains("\tOK\t")))
    } finally {
      system.terminate()
      server.stop(0)
    }
  }
}
