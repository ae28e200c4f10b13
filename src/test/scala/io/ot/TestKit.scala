package io.ot

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.junit.Assert.assertTrue

import java.io.File
import java.net.{InetSocketAddress, ServerSocket}
import java.nio.file.{Files, Paths}
import java.util.concurrent.{CountDownLatch, TimeUnit}
import scala.jdk.CollectionConverters.*

/** What the tests share: a local HTTP server, a config over conf/application.conf, an in-process run. */
object TestKit {

  /** An HTTP server on 127.0.0.1 and a free port; `handler` answers every request. */
  def httpServer(handler: HttpExchange => Unit): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", ex => handler(ex))
    server.start()
    server
  }

  /** A port that nothing listens on now. */
  def freePort(): Int = { val s = new ServerSocket(0); try s.getLocalPort finally s.close() }

  def respond(ex: HttpExchange, code: Int, body: String): Unit = {
    val bytes = body.getBytes("UTF-8")
    ex.sendResponseHeaders(code, bytes.length)
    ex.getResponseBody.write(bytes)
    ex.close()
  }

  /** A config file that includes conf/application.conf, then the given HOCON overrides. */
  def config(overrides: String): File = {
    val conf = File.createTempFile("test", ".conf")
    conf.deleteOnExit()
    Files.writeString(conf.toPath,
      s"""include file("${new File("conf/application.conf").getAbsolutePath}")
         |$overrides
         |""".stripMargin)
    conf
  }

  /**
   * Runs a scenario or script class in-process, as `ot run -n -s className` does, on the client's
   * default port (so the client starts its own compute node), and waits until the test finishes.
   * Returns the records of the simulation.log that the run wrote.
   */
  def runTest(className: String, overrides: String = "", rps: Double = 0, seconds: Int = 120): Seq[String] = {
    val started = System.currentTimeMillis()
    val finished = new CountDownLatch(1)
    var error: Throwable = null
    val system = App.startupTest(className, config(overrides), 25251, "", rps = rps,
      onTestFinished = () => finished.countDown(), onTestError = e => { error = e; finished.countDown() })
    try assertTrue("the test did not finish", finished.await(seconds, TimeUnit.SECONDS))
    finally system.terminate()
    if (error != null) throw error
    simulationRecords(started)
  }

  /** The records of every results/<runId>/simulation.log written since `since` (epoch millis). */
  def simulationRecords(since: Long): Seq[String] =
    Files.list(Paths.get("results")).iterator.asScala.map(_.resolve("simulation.log"))
      .filter(p => Files.exists(p) && Files.getLastModifiedTime(p).toMillis >= since).toList
      .flatMap(p => Files.readAllLines(p).asScala)
}
