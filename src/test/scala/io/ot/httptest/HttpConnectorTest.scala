package io.ot.httptest

import com.sun.net.httpserver.HttpExchange
import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

object HttpJob {
  @volatile var plainPort = 0
}

/**
 * A user's HTTP steps: HTTP/1.1 GET and POST (builder and string form), a component URL, HTTPS to a
 * server without ALPN and to one that offers h2 too, h2 over TLS, h2c.
 */
class HttpJobScript extends Script {
  def load: Load = Load(
    "get" -> Load(Http("${plain}/get?q=1", headers = Map("X-Req" -> "r1")), Regex("id=\\d+", saveAs = "id"), StatusIs(200)),
    "post" -> Load(Http("${plain}/post", method = "POST", body = "${id}", headers = Map("Content-Type" -> "text/plain"), status = 201)),
    "str" -> Load(() => s"""type = send, send { endpoint { url = "http://127.0.0.1:${HttpJob.plainPort}/str", headers { type = PUT } },
                           |message { body = "b", headers { X-Str = s } } }""".stripMargin.http),
    "comp" -> Load(Http("svc:/comp")),
    "big" -> Load(Http("${plain}/big"), Regex("x{70000}")),
    "https" -> Load(Http("${secure}/sec"), Regex("secure")),
    "h1" -> Load(Http("${alpn}/one"), Regex("h1 .*/one")),
    "h2" -> Load(Http("${h2}/tls", Map("http2" -> true)), Regex("h2 /tls")),
    "h2c" -> Load(Http("${h2c}/clear", Map("http2" -> true)), Regex("h2 /clear")),
    // answered 201, 200 expected; the Cookie header carries the value h1's Set-Cookie stored
    "status" -> Load(Http("${plain}/post", method = "POST", body = "x", headers = Map("Cookie" -> "sid=x")))
  )
}

object HttpJobScript extends ScriptObj {
  def apply(): Script = new HttpJobScript
}

/** HTTPS steps alone, for the run with `app.https`. */
class HttpsJobScript extends Script {
  def load: Load = Load(
    "https" -> Load(Http("${secure}/sec"), Regex("secure")),
    "h1" -> Load(Http("${alpn}/one"), Regex("h1 .*/one")),
    "h2" -> Load(Http("${h2}/tls", Map("http2" -> true)), Regex("h2 /tls"))
  )
}

object HttpsJobScript extends ScriptObj {
  def apply(): Script = new HttpsJobScript
}

object HttpConnectorTest {
  /** Runs the script against the servers (plain, HTTPS, two h2-over-TLS, h2c); returns what the plain and HTTPS servers saw. */
  def run(script: String, tls: String, transactions: List[String], ko: String = "", clientAuth: Boolean = false): List[String] = {
    val seen = new ConcurrentLinkedQueue[String]()
    def record(ex: HttpExchange): String = {
      val hs = ex.getRequestHeaders.asScala.collect { case (k, v) if k.startsWith("X-") || k == "Cookie" => s"$k=${v.get(0)}" }.toList.sorted
      val s = s"${ex.getRequestMethod} ${ex.getRequestURI.getPath} ${hs.mkString(",")} ${new String(ex.getRequestBody.readAllBytes)}"
      seen.add(s); s
    }
    val plain = TestKit.httpServer { ex => val s = record(ex); TestKit.respond(ex, if (ex.getRequestMethod == "POST") 201 else 200,
      if (ex.getRequestURI.getPath == "/big") "x" * 70000 else s"id=42 $s") }
    val secure = Servers.httpsServer(ex => TestKit.respond(ex, 200, "secure " + record(ex)), clientAuth)
    val (h2Port, h2Stop) = Servers.h2Tls()
    val (alpnPort, alpnStop) = Servers.h2Tls()
    val (h2cPort, h2cStop) = Servers.h2c()
    HttpJob.plainPort = plain.getAddress.getPort
    try {
      val records = TestKit.runTest(script,
        s"""app.vars { plain = "http://127.0.0.1:${HttpJob.plainPort}", secure = "https://127.0.0.1:${secure.getAddress.getPort}",
           |  h2 = "https://127.0.0.1:$h2Port", alpn = "https://127.0.0.1:$alpnPort", h2c = "http://127.0.0.1:$h2cPort" }
           |app.httpConfigs = [{ componentName = svc, endpoint { url = "http://127.0.0.1:${HttpJob.plainPort}", headers { type = DELETE } },
           |  message.headers { X-Comp = c, X-Num = 1 } }]
           |$tls""".stripMargin, seconds = 30)
      for (t <- transactions)
        assertTrue(t, records.exists(l => l.startsWith(s"REQUEST\t$t\t") && l.contains("\tOK\t")))
      if (ko.isEmpty) assertFalse("requests failed", Client.existsError)
      else assertTrue(ko, records.exists(l => l.startsWith(s"REQUEST\t$ko\t") && l.contains("\tKO\t - wrong code, expected 200, got 201")))
      seen.asScala.toList
    } finally { plain.stop(0); secure.stop(0); h2Stop(); alpnStop(); h2cStop() }
  }
}

class HttpConnectorTest {

  /** Every HTTP variant in one run, TLS trusted through the default context (javax.net.ssl.trustStore). */
  @Test def httpStepsReachTheServersAndBack(): Unit = {
    System.setProperty("javax.net.ssl.trustStore", Servers.keystore.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", Servers.password)
    val seen = HttpConnectorTest.run("io.ot.httptest.HttpJobScript", "", List("get", "post", "str", "comp", "big", "https", "h1", "h2", "h2c"), ko = "status")
    assertEquals(List("GET /get X-req=r1 ", "POST /post  id=42", "PUT /str X-str=s b", "DELETE /comp X-comp=c,X-num=1 ", "GET /big  ", "GET /sec  ", "POST /post Cookie=sid=YWJj== x"), seen)
  }

  /** A request equals only a request of its kind, and equal requests hash alike (the name takes no part). */
  @Test def requestsCompareWithOtherKindsAndNull(): Unit = {
    val get = io.ot.api.OTHttp("http://h/get", "GET", 200, true, null, 1000L, 1000L, "", collection.mutable.Map("X" -> "1"), name = "a")
    assertFalse(get.equals(null))
    assertFalse(get.equals(io.ot.api.OTWsClose))
    assertEquals(get, get.copy(name = "b"))
    assertEquals(get.hashCode, get.copy(name = "b").hashCode)
  }
}
