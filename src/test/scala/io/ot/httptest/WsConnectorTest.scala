package io.ot.httptest

import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.ConcurrentLinkedQueue
import scala.jdk.CollectionConverters.*

/** A user's WebSocket steps: open, text and binary messages with the server's answers checked and saved, close; then wss, left open. */
class WsJobScript extends Script {
  def load: Load = Load(
    "ws" -> Load(
      WsOpen("${ws}/ws"),
      WsTextMessage("hello ${who}"), Regex("echo: hello \\w+", saveAs = "echo"),
      WsBinaryMessage(Array[Byte](1, 2, 3)), () => bodyBytesIs(Array[Byte](3, 2, 1)),
      WsTextMessage("${echo}"), Regex("echo: echo: hello you"),
      WsClose),
    "wss" -> Load(WsOpen("${wss}/ws"), WsTextMessage("secure"), Regex("echo: secure")) // left open: the end of the test closes it
  )
}

object WsJobScript extends ScriptObj {
  def apply(): Script = new WsJobScript
}

class WsConnectorTest {

  @Test def webSocketStepsReachTheServerAndBack(): Unit = {
    val seen = new ConcurrentLinkedQueue[String]()
    val (port, stop) = Servers.webSocket(seen)
    val (tlsPort, tlsStop) = Servers.webSocket(seen, tls = true)
    System.setProperty("javax.net.ssl.trustStore", Servers.keystore.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", Servers.password)
    try {
      val records = TestKit.runTest("io.ot.httptest.WsJobScript", s"""app.vars { ws = "ws://127.0.0.1:$port", wss = "wss://127.0.0.1:$tlsPort", who = you }""", seconds = 30)
      assertEquals(List("hello you", "1,2,3", "echo: hello you", "secure"), seen.asScala.toList)
      val ws = records.filter(_.startsWith("REQUEST\tws\t")).map(_.split("\t"))
      assertEquals(List("OK", "OK", "OK"), ws.map(_(5)))
      assertTrue("wss", records.exists(l => l.startsWith("REQUEST\twss\t") && l.contains("\tOK\t")))
      assertTrue("response times", ws.forall(r => r(4).toLong - r(3).toLong < 10000))
      assertFalse("requests failed", Client.existsError)
    } finally { stop(); tlsStop() }
  }
}
