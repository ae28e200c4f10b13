/*
 * Runs one WebSocket client connection as a Pekko actor on top of Netty. An OTWsOpen request
 * parses a ws or wss URL and connects; the Netty handler then finishes the handshake and reports
 * the connector as open, and each Execute writes one text or binary frame. Incoming frames are
 * gathered into body on the event-loop thread, and each final fragment reaches the actor as one
 * GetData, which becomes a timed reply for the script. Fields such as start, end, opened and
 * execute are written both by the actor and by the event loop. A failure before the handshake
 * fails the step, while a failure or close frame after it reconnects and replays the unanswered
 * Execute.
 */
package io.ot.executors

import io.ot.Scripter.{Closed, TestFailure}
import io.ot.api._
import io.ot.api.annotation.ConnectorAnn
import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import io.ot.executors.helper.NamePrefix
import io.ot.Library.sslCtx
import io.ot.ConnectorStat
import io.utils.Util
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.apache.pekko.event.Logging
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, ByteBufAllocator, Unpooled}
import io.netty.channel._
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketClientCompressionHandler
import io.netty.handler.codec.http.websocketx.{BinaryWebSocketFrame, CloseWebSocketFrame, ContinuationWebSocketFrame, PingWebSocketFrame, PongWebSocketFrame, TextWebSocketFrame, WebSocketClientHandshaker, WebSocketClientHandshakerFactory, WebSocketVersion}
import org.apache.pekko.event.LoggingAdapter
import org.slf4j.{Logger, LoggerFactory}

import java.net.URI
import scala.concurrent.duration.{DurationInt, FiniteDuration}

/**
 * testerNum only tags log lines, scriptRunner receives every reply, failure and Closed, and
 * statTemplate chooses whether statUrl holds the request template or the real URL.
 */
class WsConnector(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean) extends Actor {

  // Sent to self once a complete message has been collected in body, with its bytes and the arrival
  // time of its last frame
  case class GetData(a: Array[Byte], end: Long)
  
  val log: LoggingAdapter = Logging(context.system, this)
  var state = 0
  /**
   * One event loop group serves every connection this actor opens, reconnects included; only
   * release shuts it down.
   */
  val group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
  /**
   * A zero timeout turns the round-trip check off, because treatData flags an overrun only when
   * the limit is above zero.
   */
  val defaultTimeout: FiniteDuration = 0.seconds
  var countRequests = -1
  var closed: Boolean = false
  /**
   * The connect limit in milliseconds, kept after the open so that reconnects are timed against it
   * too.
   */
  var connectTimeout: Long = 0L
  var opened: Boolean = false
  /**
   * The last Execute received; GetData clears it, so a reconnect replays only a request that is
   * still unanswered.
   */
  var execute: Execute = _

  import scala.concurrent.ExecutionContext.Implicits.global

  val rand = new scala.util.Random()

  /**
   * Set by a slow handshake and cleared by the first reply that carries a transaction, which then
   * reports the connect timeout.
   */
  var isConnectTimeout: Boolean = false

  var host: String = ""
  var port = 0
  var ssl: Boolean = false
  var uri: URI = _
  var code: Int = 0
  var cause: Throwable = _
  /**
   * start and end hold System.nanoTime values: start marks a connect or a send, and end marks the
   * last frame read.
   */
  var start: Long = 0L
  var end: Long = 0L
  var expectedCode: Int = 0
  var holder: Option[String] = None
  var transactionName: String = ""
  var timeout: FiniteDuration = defaultTimeout
  /**
   * Byte count of the last message sent, reported in the stat next to the received count.
   */
  var sb: Int = 0
  var id: String = ""
  var statUrl: String = ""
  var url: String = ""
  var reconnecting: Boolean = false

  override def receive: Receive = {
    case OpenConnector(req, _) =>
      if (log.isDebugEnabled) log.debug(s">>>>HttpClient $testerNum got OpenConnectors")
      req match
        case request: OTWsOpen => try {
          if (log.isDebugEnabled) log.debug(s">>>>WsClient $testerNum got OpenConnectors")
          // A start of 0 tells afterOpened that no connect timeout was requested, so the handshake
          // is not timed.
          start = if  (request.connectTimeout > 0) {
            connectTimeout = request.connectTimeout
            System.nanoTime()
          } else 0L
          url = request.url
          uri = new URI(request.url)
          val scheme = if (uri.getScheme == null) "ws" else uri.getScheme
          host = uri.getHost
          port = uri.getPort match {
            case -1 =>
              if ("ws".equalsIgnoreCase(scheme))
                80
              else if ("wss".equalsIgnoreCase(scheme))
                443
              else
                -1
            case p => p
          }
          // The scheme check comes after the port lookup, so any other scheme is rejected here
          // even though it already got port -1.
          if (!"ws".equalsIgnoreCase(scheme) && !"wss".equalsIgnoreCase(scheme)) throw ActionException("Only WS(S) is supported.")

          ssl = "wss".equalsIgnoreCase(scheme)
          // open blocks only until the TCP connect; the OpenedConnector reply is sent later from
          // the handler when the handshake response arrives.
          open()
        } catch { case e: Throwable => streamFailure(e) }

    case e @ Execute(req, transactionName, requestTemplate, id) =>
      req match
        case request: OTWsMessage =>
          execute = e
          // opened becomes true in afterOpened, so an Execute that arrives before the handshake
          // finishes fails instead of waiting.
          if (opened) {
            if (log.isDebugEnabled) log.debug(s">>>>WsClient $testerNum got Execute")
            try
              sendMessage(request, transactionName, requestTemplate, id)
            catch
              case e: Throwable =>
                log.error(e, "send message error!")
                scriptRunner ! TestFailure(e)
          } else {
            scriptRunner ! TestFailure(ActionException("stream not initialized!"))
          }

        case OTWsClose =>
          // release queues a PoisonPill, but the actor keeps handling this message, so Closed
          // still reaches the script.
          release()
          scriptRunner ! Closed
          if (log.isDebugEnabled) log.debug(">>>>WsClient Closing")
          closed = true

    // At the end of the test the script closes every connector still open.
    case io.ot.Close =>
      closed = true
      release()
      scriptRunner ! Closed

    // The message was taken out of body on the network thread, so the next one cannot mix into it.
    case GetData(a, end) =>
      // An answered message is not sent again by a later reconnect.
      execute = null
      treatData(a, end)

    case x: Any =>
      log.error(s"WsClientConnector got the undefended message $x")
  }

  /**
   * The channel is closed synchronously before body is freed, so no further frame is read into the
   * released buffer; the group shutdown and PoisonPill then end the event loop and the actor.
   */
  def release() = {
    if (null != channel) {
      channel.close.syncUninterruptibly
    }
    body.release()
    group.shutdownGracefully()
    self ! PoisonPill
  }

  /**
   * execute is kept and body is cleared, so a half-received message is dropped and afterOpened can
   * resend the pending request.
   */
  def reconnect() = {
    log.info("Attempting to reconnect...")
    channel.close.syncUninterruptibly
    channel = null
    opened = false
    reconnecting = true
    body.clear()
    // As on the first open, start times the connect only when a connect timeout was given.
    start = if (connectTimeout > 0) System.nanoTime() else 0L
    open()
  }
  
  /**
   * Reports the error to the script before releasing, because release stops the actor.
   */
  def streamFailure(e: Throwable) = {
    log.error(e, s">>>>WsClient $testerNum StreamFailure name '${e.getClass.getName}''")
    scriptRunner ! TestFailure(e)
    release()
  }

  def afterOpened(): Unit = {
    if (start > 0) {
      // For example, a handshake that takes 350 ms with connectTimeout 200 marks the connect as
      // timed out.
      val time = (System.nanoTime - start) / 1000000
      if (time > connectTimeout) isConnectTimeout = true
    }
    // Set before the reply: this runs on the event loop, and the script's next Execute may come at once.
    opened = true
    // The script waits for the retried message's answer after a reconnect, not for this one.
    if (!reconnecting) scriptRunner ! OpenedConnector("ws4",  self, WsConnector.name)
    if (log.isDebugEnabled) log.debug(s">>>>WsClient $testerNum ${self} send OpenedConnector to ${scriptRunner}")
    // After a reconnect, an Execute still unanswered is sent to self again, so the interrupted
    // request is retried once the new handshake completes.
    if (reconnecting) {
      if (execute != null) self ! execute
      reconnecting = false
    }
  }

  /**
   * A growable heap buffer that collects the fragments of one message until its final frame.
   */
  val body: ByteBuf = ByteBufAllocator.DEFAULT.heapBuffer

   // With start 0 ns, end 600,000,000 ns and a 500 ms timeout, time exceeds 500,000,000 ns, so the
   // stat is flagged as an error with the suffix " -timeout 500 milliseconds error".
   def treatData(a: Array[Byte], end: Long) = {

    // The round trip is in nanoseconds, like timeout.toNanos below; start is set when the message is sent.
    val time = end - start
    if (log.isDebugEnabled) log.info(s">>>>WsClient $testerNum got "+ a)
    val to = timeout.toNanos
    val rb = a.length
      val sm = (SimpleMessage(a, Map.empty, List.empty, start, end, -1),
        holder,
        if (transactionName.nonEmpty) {
          // && binds tighter than ||, so either a round-trip overrun with a positive limit or a
          // pending connect timeout flags the stat.
          Some(if (time > to && to > 0 || isConnectTimeout) {
            val ct = 
              if (isConnectTimeout) {
                isConnectTimeout = false
                s"connection $connectTimeout ms timeout - "
              } else ""
            val ta = 
              if (time > to && to > 0) s"timeout $timeout error" else ""
            ConnectorStat(time, sb, rb, s"$transactionName error", true, s" -$ct$ta", id, url, start, Util.currentTime)
          } else {
            ConnectorStat(time, sb, rb, transactionName, false, "", id, url, start, "")
          })
        } else {
          // Without a transaction name, the script gets the message with no stat attached.
          None
        })
      scriptRunner ! sm
        if (log.isDebugEnabled) log.debug(s">>>>WsClient $testerNum send $sm \nto $scriptRunner")
  }

  var channel: Channel = _
  var handshaker: WebSocketClientHandshaker = _

  /**
   * Runs on the event-loop thread and reaches the actor's fields directly, not through messages.
   */
  class WebSocketClientHandler() extends SimpleChannelInboundHandler[Object]     {

    /**
     * The WebSocket upgrade request is sent as soon as the TCP channel becomes active.
     */
    override def channelActive(ctx: ChannelHandlerContext): Unit = {
      handshaker.handshake(ctx.channel())
    }

    override def channelInactive(ctx: ChannelHandlerContext): Unit = {
      log.info("WebSocket Client disconnected!")

    }

    override def channelRead0(ctx: ChannelHandlerContext, msg: Object ): Unit = {
      val ch = ctx.channel()
      // Until the handshake completes, the only expected input is the aggregated HTTP upgrade
      // response.
      if (!handshaker.isHandshakeComplete) {
        msg match
          case response: FullHttpResponse =>
            handshaker.finishHandshake(ch, response)
            afterOpened()
          case x =>
            log.error(s"$x что за хрень?")
      } else {
        // Each frame advances end, so a fragmented message is timed to its last fragment.
        end = System.nanoTime()
        msg match
          case tm: TextWebSocketFrame =>
            val text = tm.text()
            body.writeBytes(text.getBytes)
            if (tm.isFinalFragment)
              self ! getData()
          case bm: BinaryWebSocketFrame =>
            val content = bm.content()
            if (content.isReadable)
              body.writeBytes(content)
            if (bm.isFinalFragment)
              self ! getData()

          case cf: ContinuationWebSocketFrame =>
            val content = cf.content()
            if (content.isReadable)
              body.writeBytes(content)
            if (cf.isFinalFragment)
              self ! getData()
          // A ping is answered and a pong needs nothing. A close drops the connection, which is
          // rebuilt as after any failure once the handshake has finished.
          case pf: PingWebSocketFrame =>
            // SimpleChannelInboundHandler releases the ping after channelRead0 returns, so its
            // content is retained for the pong to reuse.
            ch.writeAndFlush(new PongWebSocketFrame(pf.content.retain()))
          case _: PongWebSocketFrame =>
          case _: CloseWebSocketFrame =>
            reconnect()
      }
    }

    // body is drained and cleared here, on the thread that fills it, so the next message starts empty.
    def getData(): GetData = {
      val a = new Array[Byte](body.readableBytes())
      body.readBytes(a)
      body.clear()
      GetData(a, end)
    }

    /**
     * Before the handshake, an error ends the connector; after it, the connection is rebuilt.
     */
    override def exceptionCaught(ctx: ChannelHandlerContext, t: Throwable): Unit = {
      if (!opened) {
        streamFailure(t)
      } else {
        log.error(t, s"error execution $execute, transaction $transactionName,")
        reconnect()
      }
    }
  }

  def open() = {
    // A fresh handshaker is made for each connection because its completion state belongs to one
    // channel.
    handshaker = WebSocketClientHandshakerFactory.newHandshaker(uri, WebSocketVersion.V13, null, true, new DefaultHttpHeaders())
    val handler = new WebSocketClientHandler()

    val b = new Bootstrap
    b.group(group)
      .channel(classOf[NioSocketChannel])
      .handler(new ChannelInitializer[SocketChannel]() {
        override def initChannel(ch: SocketChannel): Unit = {
          val p = ch.pipeline
          if (ssl)
            p.addLast(sslCtx.newHandler(ch.alloc, host, port))
          p.addLast("httpClientCodec", new HttpClientCodec)
          // Merges the upgrade response into the FullHttpResponse that channelRead0 expects, with
          // its content limited to 8192 bytes.
          p.addLast("httpObjectAggregator", new HttpObjectAggregator(8192))
          p.addLast(WebSocketClientCompressionHandler.INSTANCE, handler)
        }
      })
    // sync blocks the calling thread until the TCP connect succeeds or throws.
    channel = b.connect(uri.getHost, port).sync().channel()
  }

  def sendMessage(request: OTWsMessage, transactionName: String, requestTemplate: String, id: String): Unit = {
    val message = request.message
    // Without a transaction, the timeout is 1 second; otherwise request.timeout is taken as
    // milliseconds, so 500 gives 500,000,000 ns in treatData.
    timeout = if transactionName.isEmpty then 1.second else FiniteDuration(request.timeout, "milli")
    val holder: Option[String] = None
    if (log.isDebugEnabled) log.debug(s"send $request, transaction $transactionName, timeout $timeout")
    statUrl = (if (statTemplate) requestTemplate else url)
    this.transactionName = transactionName
    this.id = id
    // start is reset for every send, which also replaces the connect start used before the
    // handshake.
    start = System.nanoTime()
    countRequests += 1
    val writeFuture: ChannelFuture = message match
      case s: String =>
        sb = s.getBytes.length
        channel.writeAndFlush(new TextWebSocketFrame(s))
      case a: Array[Byte] =>
        sb = a.length
        channel.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(a)))

    // A failed write reconnects unless the connector was closed, and the pending execute is then
    // resent.
    writeFuture.addListener((future: ChannelFuture) => {
      if (!future.isSuccess) {
        cause = future.cause()
        log.error(cause, s"send error $request, transaction $transactionName,")
        if (!closed) reconnect()
      }
    })

  }

}

/**
 * Registers the connector under the name "ws4", which is also the name given in OpenedConnector.
 */
@ConnectorAnn(name = "ws4")
object WsConnector extends Connector with NamePrefix {
  val name = "ws4"

  lazy val log: Logger = LoggerFactory.getLogger(getClass)

  override def executorProps(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean): Props =
    Props(new WsConnector(testerNum, scriptRunner, statTemplate))

  /**
   * Every request and step gets the same key, whatever its content.
   */
  def key(request: OTRequest, idStep: Int): String = "ws4"

}
