package io.ot.httptest

import io.netty.bootstrap.ServerBootstrap
import io.netty.buffer.Unpooled
import io.netty.channel.*
import io.netty.channel.nio.NioIoHandler
import io.netty.channel.socket.SocketChannel
import io.netty.channel.socket.nio.NioServerSocketChannel
import io.netty.handler.codec.http.*
import io.netty.handler.codec.http.websocketx.*
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler
import io.netty.handler.codec.http2.*
import io.netty.handler.ssl.*
import io.netty.util.{AsciiString, CharsetUtil, ReferenceCountUtil}

import java.io.{File, FileInputStream}
import java.net.InetSocketAddress
import java.security.KeyStore
import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsParameters, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}

/** Servers on 127.0.0.1 for the HTTP and WebSocket tests: a self-signed keystore and small Netty servers. */
object Servers {
  val password = "changeit"

  /** A PKCS12 keystore with a self-signed key for 127.0.0.1, made by the JDK's keytool. */
  lazy val keystore: File = {
    val f = File.createTempFile("server", ".p12"); f.delete(); f.deleteOnExit()
    val keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath
    val p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "srv", "-keyalg", "RSA", "-keysize", "2048",
      "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
      "-keystore", f.getPath, "-storepass", password, "-keypass", password).inheritIO().start()
    assert(p.waitFor() == 0, "keytool failed")
    f
  }

  def keyManagers: KeyManagerFactory = {
    val ks = KeyStore.getInstance("PKCS12")
    val in = new FileInputStream(keystore)
    try ks.load(in, password.toCharArray) finally in.close()
    val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    kmf.init(ks, password.toCharArray)
    kmf
  }

  /**
   * A JDK HTTPS server on 127.0.0.1 and a free port with the self-signed key; `handler` answers every request.
   * With `clientAuth` it asks for a client certificate and trusts only the keystore's.
   */
  def httpsServer(handler: HttpExchange => Unit, clientAuth: Boolean = false): HttpsServer = {
    val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    tmf.init(KeyStore.getInstance(keystore, password.toCharArray))
    val ssl = SSLContext.getInstance("TLS"); ssl.init(keyManagers.getKeyManagers, if (clientAuth) tmf.getTrustManagers else null, null)
    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl) {
      override def configure(p: HttpsParameters): Unit = { val sp = ssl.getDefaultSSLParameters; sp.setNeedClientAuth(clientAuth); p.setSSLParameters(sp) }
    })
    server.createContext("/", ex => handler(ex))
    server.start()
    server
  }

  /** Starts a Netty server on 127.0.0.1 and a free port; returns the port and a stop function. */
  def netty(init: SocketChannel => Unit): (Int, () => Unit) = {
    val group = new MultiThreadIoEventLoopGroup(NioIoHandler.newFactory())
    val ch = new ServerBootstrap().group(group).channel(classOf[NioServerSocketChannel])
      .childHandler(new ChannelInitializer[SocketChannel] { def initChannel(c: SocketChannel): Unit = init(c) })
      .bind(new InetSocketAddress("127.0.0.1", 0)).sync().channel()
    (ch.localAddress.asInstanceOf[InetSocketAddress].getPort, () => { ch.close(); group.shutdownGracefully() })
  }

  /** Answers each HTTP/2 request with 200 and "h2 <path>". */
  class H2Handler extends ChannelDuplexHandler {
    override def channelRead(ctx: ChannelHandlerContext, msg: Any): Unit = msg match {
      case h: Http2HeadersFrame if h.isEndStream =>
        ctx.write(new DefaultHttp2HeadersFrame(new DefaultHttp2Headers().status("200")).stream(h.stream))
        ctx.writeAndFlush(new DefaultHttp2DataFrame(Unpooled.copiedBuffer(s"h2 ${h.headers.path}", CharsetUtil.UTF_8), true).stream(h.stream))
      case other => ReferenceCountUtil.release(other)
    }
  }

  /** The server's TLS: the self-signed key, ALPN offering h2 and http/1.1. */
  def serverTls: SslContext = SslContextBuilder.forServer(keyManagers).sslProvider(SslProvider.JDK)
      .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
      .applicationProtocolConfig(new ApplicationProtocolConfig(ApplicationProtocolConfig.Protocol.ALPN,
        ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
        ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
        ApplicationProtocolNames.HTTP_2, ApplicationProtocolNames.HTTP_1_1)).build()

  /** HTTP/2 over TLS, chosen by ALPN (h2 or http/1.1, whichever the client offers first that the server has); h1 sets a cookie. */
  def h2Tls(): (Int, () => Unit) = {
    val ctx = serverTls
    netty { ch =>
      ch.pipeline.addLast(ctx.newHandler(ch.alloc), new ApplicationProtocolNegotiationHandler(ApplicationProtocolNames.HTTP_1_1) {
        override def configurePipeline(c: ChannelHandlerContext, protocol: String): Unit =
          if (protocol == ApplicationProtocolNames.HTTP_2) c.pipeline.addLast(Http2FrameCodecBuilder.forServer().build(), new H2Handler)
          else c.pipeline.addLast(new HttpServerCodec, new HttpObjectAggregator(65536), new SimpleChannelInboundHandler[FullHttpRequest] {
            def channelRead0(c: ChannelHandlerContext, r: FullHttpRequest): Unit = {
              val res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK, Unpooled.copiedBuffer(s"h1 ${r.uri}", CharsetUtil.UTF_8))
              res.headers.set(HttpHeaderNames.CONTENT_LENGTH, res.content.readableBytes)
              res.headers.set("set-cookie", "sid=YWJj==; Path=/")
              c.writeAndFlush(res)
            }
          })
      })
    }
  }

  /** h2c: HTTP/1.1 with an Upgrade to HTTP/2 in clear text. */
  def h2c(): (Int, () => Unit) = netty { ch =>
    val source = new HttpServerCodec
    ch.pipeline.addLast(source, new HttpServerUpgradeHandler(source, (protocol: CharSequence) =>
      if (AsciiString.contentEquals(Http2CodecUtil.HTTP_UPGRADE_PROTOCOL_NAME, protocol))
        new Http2ServerUpgradeCodec(Http2FrameCodecBuilder.forServer().build(), new H2Handler)
      else null))
  }

  /** WebSocket at /ws, over TLS if `tls`: notes what it gets in `seen`, echoes text as "echo: <text>" and binary frames reversed. */
  def webSocket(seen: java.util.Queue[String], tls: Boolean = false): (Int, () => Unit) = netty { ch =>
    if (tls) ch.pipeline.addLast(serverTls.newHandler(ch.alloc))
    ch.pipeline.addLast(new HttpServerCodec, new HttpObjectAggregator(65536), new WebSocketServerCompressionHandler(0),
      new WebSocketServerProtocolHandler("/ws", null, true),
      new SimpleChannelInboundHandler[WebSocketFrame] {
        def channelRead0(c: ChannelHandlerContext, f: WebSocketFrame): Unit = f match {
          case t: TextWebSocketFrame => seen.add(t.text); c.writeAndFlush(new TextWebSocketFrame("echo: " + t.text))
          case b: BinaryWebSocketFrame =>
            val a = new Array[Byte](b.content.readableBytes); b.content.readBytes(a); seen.add(a.mkString(","))
            c.writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(a.reverse)))
          case _ =>
        }
      })
  }
}
