/*
 * Tests the WebSocket steps in two ways. First, a whole script runs through TestKit against two
 * echo servers from Servers.webSocket, one plain and one over TLS, and the test checks the
 * servers' shared queue of received frames and the run's tab-separated REQUEST records. Second,
 * the WsConnector actor is driven directly with messages, and its output is read back through a
 * small actor that queues everything it gets. In that case a custom Netty server greets, pings,
 * answers twice and closes 300 ms later, so the outputs arrive in a fixed order that the test
 * reads one by one.
 */
package io.ot.httptest

import io.netty.buffer.Unpooled
import io.netty.channel.*
import io.netty.handler.codec.http.*
import io.netty.handler.codec.http.websocketx.*
import io.netty.util.CharsetUtil
import io.ot.*
import io.ot.api.{Execute, OTWsMessage, OTWsOpen, OpenConnector}
import io.ot.api.model.SimpleMessage
import io.ot.builder.*
import io.ot.executors.WsConnector
import org.apache.pekko.actor.{Actor, ActorSystem, Props}
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.{ConcurrentLinkedQueue, LinkedBlockingQueue, TimeUnit}
import scala.jdk.CollectionConverters.*

/** A user's WebSocket steps: open, text and binary messages with the server's answers checked and saved, close; then wss, left open. */
class WsJobScript extends Script {
  /**
   * The steps chain. Regex saves "echo: hello you" as echo, and the next text sends ${echo}, so
   * the server answers "echo: echo: hello you". The binary check expects bytes 3,2,1 because the
   * server reverses what it gets.
   */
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
    // These properties are set before runTest so that the wss step can verify the self-signed key,
    // and nothing here clears them afterwards.
    System.setProperty("javax.net.ssl.trustStore", Servers.keystore.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", Servers.password)
    try {
      val records = TestKit.runTest("io.ot.httptest.WsJobScript", s"""app.vars { ws = "ws://127.0.0.1:$port", wss = "wss://127.0.0.1:$tlsPort", who = you }""", seconds = 30)
      // Binary frames are noted as their bytes joined by commas, so 1,2,3 reads "1,2,3". The
      // asserted order needs the wss message to arrive after every ws one.
      assertEquals(List("hello you", "1,2,3", "echo: hello you", "secure"), seen.asScala.toList)
      val ws = records.filter(_.startsWith("REQUEST\tws\t")).map(_.split("\t"))
      // In each split record, field 5 is the status and fields 3 and 4 are the start and end times
      // compared below; exactly three ws records are expected.
      assertEquals(List("OK", "OK", "OK"), ws.map(_(5)))
      assertTrue("wss", records.exists(l => l.startsWith("REQUEST\twss\t") && l.contains("\tOK\t")))
      assertTrue("response times", ws.forall(r => r(4).toLong - r(3).toLong < 10000))
      assertFalse("requests failed", Client.existsError)
    } finally { stop(); tlsStop() }
  }

  /**
   * The connector alone, against a server that greets each connection and answers a message with a
   * ping and then two messages at once, and closes the connection a little later: the greeting
   * reaches the script, the ping gets its pong on the same connection, the two answers come apart,
   * and the rebuilt connection sends no answered message again.
   */
  @Test def aGreetingAPingAndTwoAnswersAtOnce(): Unit = {
    // messages counts the text frames the server gets across all connections, and pongs keeps each
    // pong's payload.
    val (messages, pongs) = (new AtomicInteger(), new ConcurrentLinkedQueue[String]())
    val (port, stop) = Servers.netty { ch =>
      ch.pipeline.addLast(new HttpServerCodec, new HttpObjectAggregator(65536),
        new WebSocketServerProtocolHandler(WebSocketServerProtocolConfig.newBuilder().websocketPath("/ws").dropPongFrames(false).build()),
        new SimpleChannelInboundHandler[WebSocketFrame] {
          override def userEventTriggered(c: ChannelHandlerContext, e: Any): Unit = e match {
            // HandshakeComplete fires once per connection, so every connection, the rebuilt one
            // included, sends "welcome" first.
            case _: WebSocketServerProtocolHandler.HandshakeComplete => c.writeAndFlush(new TextWebSocketFrame("welcome"))
            case _ => c.fireUserEventTriggered(e)
          }
          def channelRead0(c: ChannelHandlerContext, f: WebSocketFrame): Unit = f match {
            case p: PongWebSocketFrame => pongs.add(p.content.toString(CharsetUtil.UTF_8))
            case t: TextWebSocketFrame =>
              messages.incrementAndGet()
              // The ping and the first answer are only written, and the last writeAndFlush sends
              // all three together, so the two answers can arrive in one read; the close then runs
              // 300 ms later on the channel's event loop.
              c.write(new PingWebSocketFrame(Unpooled.copiedBuffer("p", CharsetUtil.UTF_8)))
              c.write(new TextWebSocketFrame("echo: " + t.text))
              c.writeAndFlush(new TextWebSocketFrame("more"))
              c.executor.schedule((() => c.close()): Runnable, 300, TimeUnit.MILLISECONDS)
            case _ =>
          }
        })
    }
    val system = ActorSystem("ws")
    val got = new LinkedBlockingQueue[Any]()
    // Every message the connector sends to its runner is added to got.
    val runner = system.actorOf(Props(new Actor { def receive = { case m => got.add(m) } }))
    // A triple headed by a SimpleMessage becomes its string; anything else becomes String.valueOf,
    // so a 5-second timeout reads as "null" and fails the comparison.
    def next(): String = got.poll(5, TimeUnit.SECONDS) match {
      case (sm: SimpleMessage[?], _, _) => sm.string
      case x => String.valueOf(x)
    }
    try {
      val ws = system.actorOf(WsConnector.executorProps(1, runner, false))
      ws ! OpenConnector(OTWsOpen(s"ws://127.0.0.1:$port/ws"), 0)
      assertTrue(next().startsWith("OpenedConnector"))
      assertEquals("welcome", next())
      ws ! Execute(OTWsMessage("one"), "t", "Non", "1")
      assertEquals(List("echo: one", "more"), List(next(), next()))
      // Waits at most 50 × 100 ms = 5 s for the pong to arrive.
      for (_ <- 1 to 50 if pongs.isEmpty) Thread.sleep(100)
      assertEquals(List("p"), pongs.asScala.toList)
      // After the server's scheduled close, the connector opens a new connection, and that
      // connection's greeting is the next message.
      assertEquals("the greeting on the rebuilt connection", "welcome", next())
      // No further message within a second, and a server count of 1, show that "one" was not sent
      // again on the new connection.
      assertNull(got.poll(1, TimeUnit.SECONDS))
      assertEquals("messages the server got", 1, messages.get)
    } finally { system.terminate(); stop() }
  }
}
