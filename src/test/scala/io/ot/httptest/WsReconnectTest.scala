/*
 * Runs a one-step WebSocket script against a server that closes the connection at the first text
 * frame and echoes every later one. The test checks that the message reached the server twice and
 * that the step still ended with a single OK record.
 */
package io.ot.httptest

import io.netty.channel.*
import io.netty.handler.codec.http.*
import io.netty.handler.codec.http.websocketx.*
import io.ot.*
import io.ot.builder.*
import org.junit.Assert.*
import org.junit.Test

import java.util.concurrent.atomic.AtomicInteger

class WsReconnectScript extends Script {
  def load: Load = Load("ws" -> Load(WsOpen("${ws}/ws"), WsTextMessage("one"), Regex("echo: one"), WsClose))
}

class WsReconnectTest {

  /** The server drops the first connection at the first message: the connector opens another and the message gets its answer there. */
  @Test def aDroppedConnectionIsRebuiltAndTheMessageRetried(): Unit = {
    val messages = new AtomicInteger()
    val (port, stop) = Servers.netty { ch =>
      ch.pipeline.addLast(new HttpServerCodec, new HttpObjectAggregator(65536), new WebSocketServerProtocolHandler("/ws", null, true),
        new SimpleChannelInboundHandler[TextWebSocketFrame] {
          def channelRead0(c: ChannelHandlerContext, t: TextWebSocketFrame): Unit =
            // Only count 1 closes the channel without an answer, so count 2 is the retried message
            // arriving on the new connection.
            if (messages.incrementAndGet() == 1) c.channel.close() else c.writeAndFlush(new TextWebSocketFrame("echo: " + t.text))
        })
    }
    try {
      val records = TestKit.runTest(classOf[WsReconnectScript].getName, s"""app.vars.ws = "ws://127.0.0.1:$port"""", seconds = 30)
      assertEquals(2, messages.get)
      // Exactly one ws record is expected, and its status field is OK.
      assertEquals(List("OK"), records.filter(_.startsWith("REQUEST\tws\t")).map(_.split("\t")(5)))
      assertFalse("requests failed", Client.existsError)
    } finally stop()
  }
}
