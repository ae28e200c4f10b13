package io.ot.dslflowtest

import io.ot.TestKit

import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

/** A local server that answers 200 (404 to a path ending in /fail) and keeps (millis since start, method, path, X-T header) of each request. */
class Recorder {
  private val t0 = System.currentTimeMillis()
  val hits = new ConcurrentLinkedQueue[(Long, String, String, String)]()
  val server = TestKit.httpServer { ex =>
    hits.add((System.currentTimeMillis() - t0, ex.getRequestMethod, ex.getRequestURI.getPath, ex.getRequestHeaders.getFirst("X-T")))
    TestKit.respond(ex, if (ex.getRequestURI.getPath.endsWith("/fail")) 404 else 200, "ok")
  }
  def baseUrl = s"""app.vars.baseUrl = "http://127.0.0.1:${server.getAddress.getPort}""""
  def paths: List[String] = hits.asScala.toList.map(_._3)
  def count(prefix: String): Int = paths.count(_.startsWith(prefix))
}
