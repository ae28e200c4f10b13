package io.ot.executors

import io.ot.Scripter.TestFailure
import io.ot._
import io.ot.api.exception.ActionException
import io.ot.api.model.ModelParser.nullToOption
import io.ot.api.model.SimpleMessage
import io.ot.api.{Connector, Execute, OTHttp, OpenConnector, OpenedConnector}
import io.netty.bootstrap.Bootstrap
import io.netty.buffer.{ByteBuf, ByteBufAllocator, Unpooled}
import io.netty.channel.{Channel, ChannelFuture, ChannelHandlerContext, ChannelInboundHandlerAdapter, ChannelInitializer, ChannelOption, ChannelPipeline, MultiThreadIoEventLoopGroup, SimpleChannelInboundHandler}
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioSocketChannel
import io.netty.handler.codec.http._
import io.netty.handler.codec.http2.{DefaultHttp2Connection, HttpConversionUtil, DelegatingDecompressorFrameListener, Http2ClientUpgradeCodec, Http2FrameLogger, Http2Settings, Http2StreamChannel, HttpToHttp2ConnectionHandler, HttpToHttp2ConnectionHandlerBuilder, InboundHttp2ToHttpAdapterBuilder}
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler
import io.netty.util.CharsetUtil
import io.ot.Library.sslCtx
import io.ot.api.annotation.ConnectorAnn
import io.utils.Util.currentTime
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.apache.pekko.event.{Logging, LoggingAdapter}
import org.slf4j.LoggerFactory

import java.net.{InetSocketAddress, URL}
import scala.collection.mutable
import scala.concurrent.duration._
import scala.language.postfixOps
import scala.util.Random

/**
 * Actor that drives one HTTP/1.1 or HTTP/2 client connection for one tester. OpenConnector parses
 * the URL and may connect, and Execute sends a request. Netty handlers on event-loop threads fill
 * code, headers, body and rb, then send GetData to this actor, which replies to scriptRunner with
 * a SimpleMessage and an optional ConnectorStat.
 */
class HttpConnector(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean) extends Actor {
  private type Header = (String, String)

  /**
   * The response handler sends this to self, so the reply is built during this actor's own message
   * handling rather than on the Netty event-loop thread that received the response.
   */
  case object GetData

  import context._

  /**
   * One event-loop group per actor, reused by every open() and reconnect and shut down only in
   * release().
   */
  val group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())

  /**
   * Every Close and every failure path ends here. It frees the pooled body buffer and the event
   * loops, then queues a PoisonPill so the actor stops after the messages already in its mailbox.
   */
  def release() = {
    body.release()
    group.shutdownGracefully()
    self ! PoisonPill
  }

  val log: LoggingAdapter = Logging(system, this)
  var state = 0
  val defaultTimeout: FiniteDuration = 0 seconds
  var channel: Channel = null
  var streamChannel: Http2StreamChannel = null
  /**
   * Starts at -1 and grows by one per sendMessage, so after the first request it is 0.
   */
  var countRequests = -1
  var closed = false
  var host = ""
  var port: Int = 0
  var protocol = ""
  var authority = ""
  var ssl = false
  var path = ""
  var savedExecute: Execute = null
  /**
   * The request in flight. open() and the HTTP/2 settings handler send it to self again after a
   * reconnect, and GetData clears it once its response has been delivered.
   */
  var execute: Execute = null
  /**
   * When true, open() and Http2SettingsHandler resend execute instead of reporting OpenedConnector
   * again.
   */
  var reconnecting = false
  val rand = new Random()
  var keepAlive = true
  var http2 = false
  /**
   * Collects the content of the current response. It is drained in GetData and cleared after each
   * reply and on reconnect, and freed in release().
   */
  val body = ByteBufAllocator.DEFAULT.heapBuffer()
  /**
   * Response headers in arrival order; repeated names are kept as separate entries.
   */
  val headers = mutable.Buffer[Header]()

  var code: Int = 0
  var cause: Throwable = null

  var start: Long = 0
  var expectedCode: Int = 0
  var holder: Option[String] = None
  var transactionName = ""
  var timeout: FiniteDuration = _
  /**
   * Estimated bytes sent (sb) and received (rb) for the current request, reported in
   * ConnectorStat.
   */
  var sb: Int = 0
  var rb: Int = 0
  var id = ""

  var statUrl = ""

  override def receive: Receive = {
    case e@Execute(request, transactionName, name, id) =>
      execute = e
      if (log.isDebugEnabled)
        log.debug(s">>>>HttpClient $testerNum got Execute " + e)
      // Without keep-alive each request opens its own connection; open() sends this Execute again
      // once it is connected.
      try {
        // Setting reconnecting makes open() send e back to self once it connects, instead of
        // reporting OpenedConnector.
        if (!keepAlive && (channel == null || !channel.isActive)) { reconnecting = true; open() }
        else sendMessage(request.asInstanceOf[OTHttp], transactionName, name, id)
      } catch {
        case ex: Throwable =>
          log.error(ex, "send message error!")
          scriptRunner ! TestFailure(ex)
          release()
      }
    // closed is set before closing so that the write listener and exceptionCaught do not start a
    // reconnect while the channel shuts down.
    case Close =>
      closed = true
      // Without keepAlive the channel is closed after each response.
      if (keepAlive) channel.close().syncUninterruptibly()
      scriptRunner ! Scripter.Closed
      release()
    case OpenConnector(req, _) =>
      if (log.isDebugEnabled)
        log.debug(s">>>>HttpClient $testerNum got OpenConnectors")
      try {
        val request = req.asInstanceOf[OTHttp]
        val url = new URL(request.url)
        host = url.getHost
        port = url.getPort
        protocol = url.getProtocol
        ssl = protocol == "https"
        val (p, a) = {
          if (port != -1) (port, s"$host:$port")
          else if (ssl) (443, s"$host") else (80, s"$host")
        }
        port = p
        authority = a
        path = url.getPath
        keepAlive = request.keepAlive
        http2 = request.http2
        // With keep-alive the connection is opened now and open() reports OpenedConnector.
        // Otherwise the connector is reported ready at once and each Execute opens its own
        // connection.
        if (keepAlive) {
          val start = if (request.connectTimeout.asInstanceOf[Long] > 0) System.nanoTime() else 0
          open()
        } else scriptRunner ! OpenedConnector(host + port, self, HttpConnector.name)
      } catch {
        case e: Throwable =>
          log.error(e, "Open error!")
          scriptRunner ! TestFailure(e)
          release()
      }
    // Choosing the stat: a wrong code is checked first, then timeout, and an expectedCode of -1
    // accepts any code. For example, expecting 200 and getting 404 gives "name error" with " -
    // wrong code, expected 200, got 404". A 700 ms response with a 500 ms timeout gives a timeout
    // error. A timeout of 0 never fails.
    case GetData =>
      val end = System.nanoTime()
      val time = end - start
      val to = timeout.toNanos
      // Set-Cookie entries go to the list so that none are lost. For the other headers, toMap
      // keeps the last value of any repeated name.
      val (duplicates, hdrs) = headers.partition(t => HttpConnector.duplicateHeaders.contains(t._1))
      val a = new Array[Byte](body.readableBytes())
      // readBytes advances the reader index past all content; the clear below then resets both
      // indexes for the next response.
      body.readBytes(a)
      val sm = (SimpleMessage(a, hdrs.toMap, duplicates.toList, start, end, code),
        holder,
        if (transactionName.nonEmpty)
          Some(if (code != expectedCode && expectedCode != -1)
            ConnectorStat(time, sb, rb, transactionName + " error", error = true, s" - wrong code, expected $expectedCode, got $code", id, statUrl, start, currentTime)
          else if (time > to && to > 0)
            ConnectorStat(time, sb, rb, transactionName + " error", error = true, s" - timeout ${timeout} error", id, statUrl, start, currentTime)
          else
            ConnectorStat(time, sb, rb, transactionName, error = false, "", id, statUrl, start, "")
          )
        else None
      )
      scriptRunner ! sm
      execute = null
      body.clear()
      headers.clear()
      // The next Execute then finds an inactive channel and opens a fresh one.
      if (!keepAlive) channel.close()
    case x => log.error("HttpClientConnector got the undefended message " + x)
  }

  /**
   * Runs on an event-loop thread: directly from the write listener, or as a queued task from
   * exceptionCaught. It drops any partial response and reconnects, and the reconnected connection
   * resends execute if one is pending.
   */
  def reconnect() = {
    log.info("Attempting to reconnect...")
    channel.close().syncUninterruptibly()
    reconnecting = true
    body.clear()
    headers.clear()
    open()
  }

  /**
   * Blocks until the TCP connect completes; a connect failure is thrown here and caught by the
   * calling receive case. HTTP/1.1 is ready right after connect, but HTTP/2 is ready only when
   * Http2SettingsHandler sees the server's SETTINGS.
   */
  def open(): Unit = {
    val initializer = if (http2) new Http2ClientInitializer() else new HttpClientInitializer()
    val b = new Bootstrap()
    b.group(group)
    b.channel(classOf[NioSocketChannel])
    b.option(ChannelOption.SO_KEEPALIVE, java.lang.Boolean.TRUE)
    b.remoteAddress(host, port)
    b.handler(initializer)
    channel = b.connect().syncUninterruptibly().channel()
    if (!http2) {
      if (!reconnecting) {
        scriptRunner ! OpenedConnector(host + port, self, HttpConnector.name)
        if (log.isDebugEnabled) log.debug(s">>>>HttpClient $testerNum " + self + " send OpenedConnector to " + scriptRunner)
      } else {
        reconnecting = false
        if (execute != null) {
          self ! execute
        }
      }
    } else {
      // Reset before each connect, so SETTINGS from an earlier connection cannot satisfy the
      // 5-second check below.
      gotHttp2Settings = false
      context.system.scheduler.scheduleOnce(5 second) {
        if (!gotHttp2Settings) {
          if (!reconnecting) {
            val msg = "No Http2Settings received!"
            log.error(msg)
            scriptRunner ! TestFailure(new ActionException(msg))
          } else {
            // On a reconnect, the failure reported is the one that started the reconnect.
            scriptRunner ! TestFailure(cause)
          }
          release()
        }
      }
    }
  }

  /**
   * Records timing and stat fields, then writes a full HTTP/1.1 request. sb is an estimate: for
   * example, POST to a 10-character URL with a 3-byte body gives 3 + 4 + 10 + 10 = 27, plus key +
   * value + 4 for each header.
   */
  def sendMessage(request: OTHttp, transactionName: String, requestTemplate: String, id: String) = {
    start = System.nanoTime
    this.transactionName = transactionName
    this.id = id
    // Compared with the response code in GetData; -1 disables the check.
    expectedCode = request.status.asInstanceOf[Int]
    holder = nullToOption(request.holder)
    statUrl = if (statTemplate) requestTemplate else request.url
    timeout =
      // request.timeout is in milliseconds. With an empty transaction name no stat is produced, so
      // the 1-second value only keeps timeout defined.
      if (transactionName.isEmpty) 1 second else FiniteDuration(request.timeout.asInstanceOf[Long], "milli")
    val method = HttpMethod.valueOf(request.method)
    val a = if (request.body != null) {
      val ret = request.body.getBytes(CharsetUtil.UTF_8);
      sb = ret.size
      ret
    } else {
      sb = 0
      null
    }
    sb += request.method.length + request.url.length + 10
    // The full URL string is used as the request target. Without a body the content is the shared
    // empty buffer.
    val req = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, method, request.url, if (request.body != null) Unpooled.wrappedBuffer(a) else Unpooled.EMPTY_BUFFER)
    request.headers.foreach { case (k, v) =>
      req.headers.add(k, v); sb += k.size + v.size + 4
    }
    // Without Content-Length an HTTP/1.1 server reads no body.
    if (a != null) HttpUtil.setContentLength(req, a.length)

    // Only the HTTP/1.1 path gets a Host header, built from the authority derived in OpenConnector
    // and counted in sb.
    if (!http2) {
      req.headers().add(HttpHeaderNames.HOST, authority)
      sb += HttpHeaderNames.HOST.length() + authority.length + 4
    }

    // The write completes asynchronously. A failure stores its cause and reconnects unless Close
    // was received, and the pending execute is then resent on the new connection.
    val writeFuture = channel.writeAndFlush(req)
    writeFuture.addListener((future: ChannelFuture) ⇒ {
      if (!future.isSuccess) {
        cause = future.cause()
        if (log.isDebugEnabled)
          log.error(cause, s"send error $request, transaction $transactionName,")
        if (!closed) reconnect()
      }
    })
    if (log.isDebugEnabled)
      log.debug(s"send $request, transaction $transactionName, timeout $timeout")
    countRequests += 1
  }

  /**
   * Pipeline order matters: TLS first so the codec sees plaintext, then the codec, the aggregator
   * that turns each response into one FullHttpResponse, and finally the handler.
   */
  class HttpClientInitializer extends ChannelInitializer[SocketChannel] {
    override def initChannel(ch: SocketChannel): Unit = {
      val pipeline = ch.pipeline
      if (ssl) pipeline.addLast(sslCtx.newHandler(ch.alloc(), host, port))
      pipeline.addLast(new HttpClientCodec)
      // HTTP/1.1 responses are aggregated up to Int.MaxValue content bytes, as the HTTP/2 adapter allows.
      pipeline.addLast(new HttpObjectAggregator(maxContentLength))
      pipeline.addLast(new HttpResponseHandler)
    }
  }

  /**
   * Handler which is used to receive the http2 settings that were sent from the server
   */
  class Http2SettingsHandler extends SimpleChannelInboundHandler[Http2Settings] {

    /**
     * Only the first SETTINGS frame per connection reaches this code, because the handler removes
     * itself from the pipeline afterwards.
     */
    override protected def channelRead0(ctx: ChannelHandlerContext, msg: Http2Settings): Unit = {
      gotHttp2Settings = true
      if (reconnecting) {
        log.info(s">>>>HttpClient $testerNum " + self + " reconnected!")
        reconnecting = false
        if (execute != null) {
          self ! execute
        }
      } else {
        scriptRunner ! OpenedConnector(host + port, self, HttpConnector.name)
        if (log.isDebugEnabled) log.debug(s">>>>HttpClient $testerNum " + self + " send OpenedConnector to " + scriptRunner)
      }
      ctx.pipeline.remove(this)
    }
  }

  /**
   * Written by Http2SettingsHandler on the event loop and read by the scheduled 5-second check in
   * open().
   */
  var gotHttp2Settings = false

  val maxContentLength = Int.MaxValue

  /**
   * Builds a client-side HTTP/2 connection per channel. Full HTTP/1 requests written by
   * sendMessage are converted to HTTP/2 frames, and inbound frames are decompressed and
   * reassembled into FullHttpResponse objects; propagateSettings passes server SETTINGS up to
   * Http2SettingsHandler.
   */
  class Http2ClientInitializer extends ChannelInitializer[SocketChannel] {
    private var connectionHandler: HttpToHttp2ConnectionHandler = _
    var responseHandler: HttpResponseHandler = _
    var settingsHandler: Http2SettingsHandler = _

    protected override def initChannel(ch: SocketChannel): Unit = {
      val connection = new DefaultHttp2Connection(false)
      connectionHandler =
        // Both branches build the same handler; the debug branch only adds frame logging at INFO.
        if (log.isDebugEnabled)
          new HttpToHttp2ConnectionHandlerBuilder().frameListener(new DelegatingDecompressorFrameListener(connection,
            new InboundHttp2ToHttpAdapterBuilder(connection)
              .maxContentLength(maxContentLength)
              .propagateSettings(true)
              .build())).
            frameLogger(new Http2FrameLogger(io.netty.handler.logging.LogLevel.INFO, classOf[Http2ClientInitializer])).
            connection(connection).
            build()
        else
          new HttpToHttp2ConnectionHandlerBuilder().frameListener(new DelegatingDecompressorFrameListener(connection,
            new InboundHttp2ToHttpAdapterBuilder(connection)
              .maxContentLength(maxContentLength)
              .propagateSettings(true)
              .build())).
            connection(connection).
            build()
      responseHandler = new HttpResponseHandler
      settingsHandler = new Http2SettingsHandler
      if (ssl) {
        /**
         * Configure the pipeline for TLS NPN negotiation to HTTP/2.
         */
        configureSsl(ch)
      } else {
        /**
         * Configure the pipeline for a cleartext upgrade from HTTP to HTTP/2.0
         */
        configureClearText(ch)
      }
    }

    /**
     * Configure the end of the pipeline with the stream handler and HTTP message handler.
     */
    def configureEndOfPipeline(pipeline: ChannelPipeline): Unit = {
      // The settings handler comes first, so SETTINGS are seen before any response reaches
      // HttpResponseHandler.
      pipeline.addLast(settingsHandler, responseHandler)
    }

    /**
     * Configure the pipeline for TLS NPN negotiation to HTTP/2.
     */
    private def configureSsl(ch: SocketChannel): Unit = {
      val pipeline = ch.pipeline
      // TLS uses the HTTP/2 context, whose negotiated protocol decides below whether HTTP/2
      // components are added.
      pipeline.addLast(Library.sslCtxH2.newHandler(ch.alloc(), host, port))

      // We must wait for the handshake to finish and the protocol to be negotiated before configuring
      // the HTTP/2 components of the pipeline.
      pipeline.addLast(new ApplicationProtocolNegotiationHandler("") {
        // The fallback protocol is "", so any negotiation result other than "h2" closes the
        // channel and raises an error.
        override protected def configurePipeline(ctx: ChannelHandlerContext, protocol: String): Unit = {
          if ("h2" == protocol) {
            val p = ctx.pipeline

            p.addLast(connectionHandler)
            configureEndOfPipeline(p)
            return
          }
          ctx.close()
          throw new IllegalStateException("unknown protocol: " + protocol)
        }
      })
    }

    /**
     * Configure the pipeline for a cleartext upgrade from HTTP to HTTP/2.0
     */
    private def configureClearText(ch: SocketChannel): Unit = {
      val sourceCodec = new HttpClientCodec
      val upgradeCodec = new Http2ClientUpgradeCodec(connectionHandler)
      // The upgrade handler aggregates the server's upgrade response up to 65536 bytes before
      // switching the pipeline to HTTP/2.
      val upgradeHandler = new HttpClientUpgradeHandler(sourceCodec, upgradeCodec, 65536)

      ch.pipeline.addLast(sourceCodec, upgradeHandler, new UpgradeRequestHandler)

      // Tracks whether the user event that happens when protocol upgrade is done.
      if (log.isDebugEnabled) {
        ch.pipeline.addLast(new ChannelInboundHandlerAdapter() {
          override def userEventTriggered(ctx: ChannelHandlerContext, evt: Any): Unit = {
            log.debug("User Event Triggered: " + evt)
            ctx.fireUserEventTriggered(evt)
          }
        })
      }
    }

    private class UpgradeRequestHandler extends ChannelInboundHandlerAdapter {
      override def channelActive(ctx: ChannelHandlerContext): Unit = {
        // This upgrade request travels on stream 1, whose response HttpResponseHandler skips.
        val upgradeRequest = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/", Unpooled.EMPTY_BUFFER)
        val remote = ctx.channel.remoteAddress.asInstanceOf[InetSocketAddress]
        var hostString = remote.getHostString
        // getHostString can be null, so the numeric address is used instead.
        if (hostString == null) hostString = remote.getAddress.getHostAddress

        upgradeRequest.headers().set(HttpHeaderNames.HOST, hostString + ':' + remote.getPort)
        ctx.writeAndFlush(upgradeRequest)
        ctx.fireChannelActive()
        // Done with this handler, remove it from the pipeline.
        ctx.pipeline.remove(this)
        // The settings and response handlers are appended only after the upgrade request has been
        // written.
        configureEndOfPipeline(ctx.pipeline)
      }
    }

  }

  /**
   * Runs on the event-loop thread. It fills this actor's response fields and then hands off to the
   * actor with GetData.
   */
  class HttpResponseHandler extends SimpleChannelInboundHandler[FullHttpResponse] {

    override protected def channelRead0(ctx: ChannelHandlerContext, msg: FullHttpResponse): Unit = {
      // In h2c the server answers the upgrade request (GET /) on stream 1; no script step waits for it.
      if (http2 && !ssl && msg.headers.getInt(HttpConversionUtil.ExtensionHeaderNames.STREAM_ID.text(), 0) == 1) return
      code = msg.status.code
      msg.headers.forEach { h =>
        headers += h.getKey -> h.getValue
      }
      val content: ByteBuf = msg.content
      // measured before the copy, which drains the content buffer
      val contentSize = content.readableBytes
      if (content.isReadable) {
        body.writeBytes(content)
      }
      // rb estimate: header text in UTF-8 bytes plus content bytes plus 32.
      rb = msg.headers.toString.getBytes(CharsetUtil.UTF_8).size + contentSize + 32
      self ! GetData
    }

    override def exceptionCaught(ctx: ChannelHandlerContext, cs: Throwable): Unit = {
      cause = cs
      if (log.isDebugEnabled)
        log.error(cause, "Unexpected error in HttpResponseHandler")
      // The reconnect is queued as an event-loop task, so it runs after this handler returns and
      // after the close below is issued.
      if (!closed) ctx.channel.eventLoop.execute(() => reconnect())
      ctx.close
    }
  }

}

@ConnectorAnn(name = "http4")
object HttpConnector extends Connector with helper.NamePrefix {

  /**
   * Connections are grouped by host and port, so steps aimed at the same server share one key.
   */
  override def key(request: io.ot.api.OTRequest, idStep: Int): String = hostPort(request.asInstanceOf[OTHttp])

  def hostPort(request: OTHttp): String = {
    val url = new URL(request.url)
    val port = url.getPort
    if (port != -1) url.getHost + port
    else {
      val protocol = url.getProtocol
      if (protocol == "https") url.getHost + 443 else url.getHost + 80
    }
  }

  lazy val log = LoggerFactory.getLogger(getClass)

  // Header names match in any letter case, as HTTP defines them (HTTP/2 sends them in lower case).
  val duplicateHeaders = scala.collection.immutable.TreeSet("Set-Cookie")(Ordering.comparatorToOrdering(String.CASE_INSENSITIVE_ORDER))

  override val name: String = "http4"

  /**
   * Each tester gets its own connector actor, and with it its own connection and event-loop group.
   */
  override def executorProps(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean): Props =
    Props(new HttpConnector(testerNum, scriptRunner, statTemplate))

  case object Ack

  case object Done

  case object StreamCompleted

  case object StreamInitialized

  case class StreamFailure(ex: Throwable)

}
