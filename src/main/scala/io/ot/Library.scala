/*
 * Holds the program's global settings and builds its shared clients from a Typesafe Config.
 * Assigning `config` reads the `ot` and `app` sections and fills every dependent field in turn:
 * SQL, HTTP, SSH and Kafka settings, IBM MQ and generic JMS clients, two Netty client SSL contexts
 * and the `vars` map. `setAsit` later rebuilds the Kafka, MQ, JMS, SQL and SSH parts from a map
 * plus a Config. The fields stay null until `config` is assigned, and the lazy parsers read
 * `cacheMaxCapacity`, so assigning `config` must come first. File helpers resolve message bodies
 * and result folders against `pathAsit`, `home` and `results`, and `connectors` maps each request
 * class to the connector that runs it.
 */
package io.ot

import com.decodified.scalassh.{HostConfig, HostKeyVerifiers, PasswordLogin, PasswordProducer}
import com.ibm.mq.jms.MQConnectionFactory
import com.ibm.msg.client.wmq.common.CommonConstants
import com.typesafe.config.{Config, ConfigValueType}
import io.utils.PathHelper.*
import io.netty.handler.codec.http2.Http2SecurityUtil
import io.netty.handler.ssl.*

import io.ot.api.exception.ActionException
import io.ot.api.{Connector, *}
import io.ot.commons.check.Patterns
import io.ot.commons.json.JsonParsers
import io.ot.commons.xpath.XmlParsers
import io.ot.config.{HTTPConfig, MQConfig, MQIBMConfig, SQLConfig}
import io.ot.executors.*
import io.ot.executors.jms.*
import io.utils.MapExt.*
import io.utils.{LogColors, MapExt}
import org.slf4j.{Logger, LoggerFactory}

import java.io.{File, FileInputStream}
import java.nio.charset.Charset
import java.nio.file.*
import java.security.KeyStore
import java.util
import java.util.Properties
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManagerFactory}
import scala.collection.mutable
import scala.jdk.CollectionConverters.*
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

object Library {
  /**
   * sub folder for simulation
   */
  var pathAsit = ""

  /**
   * Joins `pathAsit` and the file name with the platform separator; with `pathAsit` "sim" and
   * separator "/", "a.json" becomes "sim/a.json".
   */
  def fileAsit(fileName: String) = s"$pathAsit$fs$fileName"

  /**
   * A path that is absolute, or that `exists` reports as present, is kept as it is; any other path
   * is taken relative to `homePath`. Both branches are normalized and made absolute, so
   * "x/../results" and "results" give the same result.
   */
  def resolvePath(path: Path) =
    if (path.isAbsolute || path.exists) path.normalize.toAbsolutePath
    else (homePath / path).normalize.toAbsolutePath

  /**
   * Always `Some`, because `homePath` is always set.
   */
  def homeDirectory: Option[Path] = Some(homePath)

  /**
   * "/" on Unix-like systems and "\" on Windows; `fileAsit` uses it.
   */
  val fs = FileSystems.getDefault.getSeparator

  var home: String = "./"
  var defaultPackage: String = "scenarios"
  var strictTamplateStr = true
  var simpleSynonyms = true
  var noVarError = false

  /**
   * Computed once, from the value `home` has when the object is first initialized, so later
   * assignments to `home` do not move `homePath`.
   */
  val homePath = Paths.get(home)

  /**
   * Depends on `strictTamplateStr`: "${" when it is true, otherwise "$". The
   * `ot.strictTamplateStr` key can override that flag when `config` is assigned.
   */
  def templateStr = if (strictTamplateStr) "${" else "$"

  var charset = Charset.forName("utf-8")

  /**
   * Null until `config_=` runs, so `config` and `loadKafkaProperties` need that assignment first.
   */
  private var _config: Config = _
  var results: Path = new File("./results").toPath

  def config: Config = _config

  /**
   * Built by `loadSslContext` with ALPN offering only HTTP/1.1; null until `config` is assigned.
   */
  var sslCtx: SslContext = null
  /** For HTTP/2 over TLS: its ALPN offers h2, which sslCtx (HTTP/1.1, WebSocket) must not offer. */
  var sslCtxH2: SslContext = null

  /**
   * Adds Option-returning getters and a flattening map reader to `Config`. The `given Conversion`
   * below makes these methods callable directly on any `Config` in this object.
   */
  class ConfigExt(val config: Config) {
    /**
     * Any exception, whether the path is missing or holds something other than a list of objects,
     * becomes `None`. Callers therefore treat a malformed list the same as an absent one.
     */
    def getOptionConfigList(name: String): Option[List[Config]] =
      Try {
        config.getConfigList(name)
          .asScala.toList
      }.toOption

    /**
     * Both a missing key and a value that cannot be read as a string give `None`. The Boolean and
     * Int variants below follow the same rule.
     */
    def getStringOption(key: String): Option[String] =
      Try(config.getString(key)) match {
        case Success(value) ⇒ Some(value)
        case Failure(_) ⇒ None
      }

    def getBooleanOption(key: String): Option[Boolean] =
      Try(config.getBoolean(key)) match {
        case Success(value) ⇒ Some(value)
        case Failure(_) ⇒ None
      }

    def getIntOption(key: String): Option[Int] =
      Try(config.getInt(key)) match {
        case Success(value) ⇒ Some(value)
        case Failure(_) ⇒ None
      }

    /**
     * Flattens with `getMap`, then turns every value into text: `true` becomes "true" and 5
     * becomes "5".
     */
    def getMapString(key: String): Map[String, String] = {
      getMap(key).mapValues(_.toString).toMap
    }

    /**
     * `getConfig(key)` throws when `key` is absent, so every caller needs the section to exist.
     * Nested objects become dotted keys: `{a = 1, b { c = "x" }}` gives Map("a" -> 1, "b.c" ->
     * "x"). Numbers are read with `getInt`.
     */
    def getMap(key: String): Map[String, Any] = {
      log.debug("-------------")
      val con: Config = config.getConfig(key)
      val ret = mutable.Map[String, Any]()

      // Top-level keys get no leading dot, because `root` is empty on the first call.
      def path(root: String, key: String): String = if (root.isEmpty) key else s"$root.$key"

      // flattens nested objects into dotted keys
      def addKeys(root: String, config: Config): Unit = {
        config.root().keySet().asScala.foreach(key ⇒ {
          val c = config.getValue(key)
          c.valueType() match {
            case ConfigValueType.OBJECT ⇒ addKeys(path(root, key), config.getConfig(key))
            case ConfigValueType.STRING ⇒
              val v = config.getString(key)
              val k = path(root, key)
              ret += k -> v
              log.debug(s"$k -> $v")
            case ConfigValueType.BOOLEAN ⇒
              val v = config.getBoolean(key)
              val k = path(root, key)
              ret += k -> v
              log.debug(s"$k -> $v")
            case ConfigValueType.NUMBER ⇒
              val v = config.getInt(key)
              val k = path(root, key)
              ret += k -> v
              log.debug(s"$k -> $v")
            // Lists and nulls, and any other type not matched above, abort the whole read.
            case x ⇒ throw new RuntimeException(s"not expected type of config object $x")
          }
        })
      }

      addKeys("", con)

      ret.toMap
    }
  }

  given Conversion[Config, ConfigExt] = new ConfigExt(_)

  /**
   * Each cache limit defaults to 200. `loadCacheMaxCapacity` overwrites only the limits named in
   * `ot.cacheMaxCapacity`.
   */
  class CacheMaxCapacity() {
    var regex = 200
    var xpath = 200
    var jsonPath = 200
    var css = 200
  }

  /**
   * Every field from here on stays null until `config_=` runs; `setAsit` later replaces some of
   * them.
   */
  var percentile: List[Int] = _
  var gatlingHome: String = ""
  var sqlProperties: Map[String, SQLConfig] = _
  var httpProperties: Map[String, HTTPConfig] = _
  var kafkaProperties: Map[String, Properties] = _
  var mqIBMConfigs: List[MQIBMConfig] = _
  var mqConfigs: List[MQConfig] = _
  var qmgrIBMComponent: Map[String, String] = _
  var componentIBMQmgr: Map[String, String] = _
  var jmsIBMClients: Map[String, JMSIBMClient] = _
  var jmsClients: Map[String, JMSClient] = _
  var sshServers: Map[String, HostConfig] = _
  var vars: mutable.LinkedHashMap[String, Any] = _
  var cacheMaxCapacity: CacheMaxCapacity = null

  /**
   * The order matters. `_config` is set first because `loadKafkaProperties` reads the global
   * `config`, not `app`. Each client map is built right after its config list. Both
   * `ot.percentile` and `ot.gatlingHome` are required, since `getIntList` and `getString` throw
   * when a key is absent. Missing optional sections give empty maps instead.
   */
  def config_=(cfg: Config): Unit = {
    this._config = cfg

    val ot = cfg.getConfig("ot")
    val app = cfg.getConfig("app")
    val mApp = MapExt.convert(app)
    // Converts the Java Integer list to Scala Ints, keeping the configured order.
    percentile = ot.getIntList("percentile").asScala.toList.map(_.toInt)
    gatlingHome = ot.getString("gatlingHome")
    log.info(s"set percentile $percentile")
    sqlProperties = loadSqlProperties(app)
    log.info(s"set sqlProperties $sqlProperties")
    httpProperties = loadHttpProperties(app)
    log.info(s"set httpProperties $httpProperties")
    sshServers = getSshServers(app)
    kafkaProperties = loadKafkaProperties
    log.info(s"set kafkaProperties $kafkaProperties")
    mqIBMConfigs = loadMQIBMConfigs(app)
    cacheMaxCapacity = loadCacheMaxCapacity(ot)
    sslCtx = loadSslContext(app, ApplicationProtocolNames.HTTP_1_1)
    // Offers h2 first and HTTP/1.1 as a fallback, while `sslCtx` above offers only HTTP/1.1.
    sslCtxH2 = loadSslContext(app, ApplicationProtocolNames.HTTP_2, ApplicationProtocolNames.HTTP_1_1)
    log.info(s"set sslCtx $sslCtx")
    // Reads `vars` from the map form of `app`, falling back to an empty `Dict()` when it is
    // absent.
    vars = getOrElse(mApp, Dict(), "vars")
    // Renders each variable as "set key = value" and joins them with newlines, so all vars are
    // logged in one colored message.
    val str = vars.map { case (key, value) ⇒
      val s: String = mkString(value)
      s"set $key = $s"

    }.mkString("\n")
    log.info(s"${LogColors.LWHITE}$str${LogColors.LRESET}")
    setJmsIBMClients()
    mqConfigs = loadMQConfigs(app)
    setJmsClients()

    // These three flags change only when their key is present; otherwise they keep their current
    // values.
    if (cfg.hasPath("ot.strictTamplateStr"))
      strictTamplateStr = cfg.getBoolean("ot.strictTamplateStr")

    if (cfg.hasPath("ot.simpleSynonyms"))
      simpleSynonyms = cfg.getBoolean("ot.simpleSynonyms")

    if (cfg.hasPath("ot.noVarError"))
      noVarError = cfg.getBoolean("ot.noVarError")
  }

  /**
   * Builds lookups in both directions. If two components name the same queue manager,
   * `qmgrIBMComponent` keeps only one of them, because map keys are unique.
   */
  private def setJmsIBMClients(): Unit = {
    jmsIBMClients = mqIBMConfigs.map(x ⇒ x.componentName → createJmsIBMClient(x)).toMap
    qmgrIBMComponent = jmsIBMClients.map { case (key, client) ⇒
      client.qmgrName → key
    }
    componentIBMQmgr = jmsIBMClients.map { case (key, client) ⇒
      key → client.qmgrName
    }
  }

  private def setJmsClients(): Unit =
    jmsClients = mqConfigs.map(x ⇒ x.componentName → createJmsClient(x)).toMap

  private def createJmsClient(manager: MQConfig): JMSClient = {
    log.debug("-- Create JMS Component --")
    new JMSClient(JMSMQClient(manager))
  }

  /**
   * Creates a client-mode IBM MQ connection factory. The Hashtable repeats channel, host and port
   * and turns off MQCSP authentication for `JMSIBMMQClient`.
   */
  private def createJmsIBMClient(manager: MQIBMConfig): JMSIBMClient = {
    val mqCf = new MQConnectionFactory()
    mqCf.setTransportType(CommonConstants.WMQ_CM_CLIENT)
    mqCf.setHostName(manager.host)
    mqCf.setPort(manager.port)
    mqCf.setQueueManager(manager.mqManagerName)
    mqCf.setChannel(manager.channel)
    val mqht = new util.Hashtable[String, Any]()
    mqht.put("channel", manager.channel)
    mqht.put("hostname", manager.host)
    mqht.put("port", manager.port)
    mqht.put("Use MQCSP authentication", false)
    // TLS is set up only when `SSLCipherSuite` is present and non-empty. Any exception during
    // setup is rethrown as an `ActionException` that carries only the message.
    manager.sslCipherSuite.foreach { cs ⇒
      Try {
        if (cs != "") {
          mqCf.setSSLCipherSuite(cs)
          manager.sslPeerName.foreach(v ⇒ mqCf.setSSLPeerName(v))
          manager.clientID.foreach(v ⇒ mqCf.setClientID(v))
          val ks: KeyStore = KeyStore.getInstance("JKS")
          // The key store is always JKS, while the trust store type comes from `keyStoreType` and
          // defaults to JKS.
          manager.keyStore.foreach(v ⇒ ks.load(new FileInputStream(v), manager.keyStorePassword.getOrElse("").toCharArray))
          val ts: KeyStore = KeyStore.getInstance(manager.keyStoreType.getOrElse("JKS"))
          manager.trustStore.foreach(v ⇒ ts.load(new FileInputStream(v), manager.trustStorePassword.getOrElse("").toCharArray))
          val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
          val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
          trustManagerFactory.init(ts)
          manager.keyStorePassword.foreach(v ⇒ keyManagerFactory.init(ks, v.toCharArray))
          val sslContext = SSLContext.getInstance(manager.secureSocketProtocol.getOrElse("TLSv1.2"))
          // Without `keyStorePassword` the key managers are never initialized, so null is passed
          // and no client key is offered. The protocol defaults to TLSv1.2.
          sslContext.init(if (manager.keyStorePassword.isDefined) keyManagerFactory.getKeyManagers else null, trustManagerFactory.getTrustManagers, null)
          val sslSocketFactory = sslContext.getSocketFactory
          mqCf.setSSLSocketFactory(sslSocketFactory)
        }
      } match {
        case Success(_) ⇒ log.debug("Initialization SSL configuration success")
        case Failure(err) ⇒
          throw new ActionException(err.getMessage)
      }
    }

    // The cast only changes the static type, because generic types are erased at runtime.
    JMSIBMClient(JMSIBMMQClient(mqCf, manager.mqManagerName, mqht.asInstanceOf[util.Hashtable[String, Object]]), manager.mqManagerName)
  }

  /**
   * Needs `setJmsIBMClients` to have run; a queue manager with no client throws `ActionException`.
   */
  def getComponentByQueueManagerName(qmgr: String): String =
    qmgrIBMComponent.getOrElse(qmgr, throw ActionException(s"JMS client for $qmgr not found"))

  /**
   * The component must exist and be bound to `qmgr`. If "c1" is bound to "QM1", ("QM1", "c1")
   * returns "c1", while ("QM2", "c1") throws.
   */
  def getComponentByManagerAndComponentName(qmgr: String, component: String): String = {
    componentIBMQmgr.getOrElse(component, throw ActionException(s"JMS client for component $component not found")) match {
      case `qmgr` ⇒ component
      case _ ⇒ throw ActionException(s"JMS client for component $component and $qmgr not found")
    }
  }

  /**
   * Each `sqlDatabase` entry needs `componentName` and `dbUrl`. Username and password default to
   * "", and the fourth field is always "". A repeated `componentName` keeps the later entry, since
   * the map is filled in list order.
   */
  def loadSqlProperties(config: Config): Map[String, SQLConfig] =
    if (config.hasPath("sqlDatabase")) {
      val m = mutable.Map[String, SQLConfig]()
      config.getConfigList("sqlDatabase")
        .forEach((conf: Config) ⇒
          (m(conf.getString("componentName")) = SQLConfig(
            conf.getString("dbUrl"),
            if (conf.hasPath("username")) conf.getString("username") else "",
            if (conf.hasPath("password")) conf.getString("password") else "",
            ""
          ))
        )
      m.toMap
    } else {
      log.debug("value for ot.sqlDatabase is not specified")
      Map[String, SQLConfig]()
    }

  /**
   * With no `cacheMaxCapacity` section, all four limits keep the class default of 200. Within the
   * section, each missing key also falls back to 200.
   */
  def loadCacheMaxCapacity(config: Config): CacheMaxCapacity = {
    var ret = new CacheMaxCapacity
    if (config.hasPath("cacheMaxCapacity")) {
      val conf = MapExt.convert(config.getConfig("cacheMaxCapacity"))
      ret.xpath = MapExt.getOrElse(conf, 200, "xpath")
      ret.regex = MapExt.getOrElse(conf, 200, "regex")
      ret.jsonPath = MapExt.getOrElse(conf, 200, "jsonPath")
      ret.css = MapExt.getOrElse(conf, 200, "css")
    }

    ret
  }

  /**
   * The URL is optional, but `endpoint.headers` and `message.headers` go through `getMap`, which
   * throws when they are absent, so each entry needs both. Endpoint header values keep their
   * types, while message headers become strings.
   */
  def loadHttpProperties(config: Config): Map[String, HTTPConfig] =
    config.getOptionConfigList("httpConfigs") match {
      case Some(managers) ⇒
        (for (manager ← managers) yield {
          val url = manager.getStringOption("endpoint.url")
          val endpointHeaders: Map[String, Any] = manager.getMap("endpoint.headers")
          val headers: Map[String, String] = manager.getMapString("message.headers")
          manager.getString("componentName") → HTTPConfig(url, endpointHeaders, headers)
        }).toMap
      case _ ⇒
        log.debug("The value for http configs is not specified")
        Map[String, HTTPConfig]()
    }

  /**
   * A null `sshServers` lookup yields an empty map. `componentName`, `host-name` and `username`
   * are required and raise `ActionException` when missing, while `port` defaults to 22. Every
   * server uses password login and checks the host key against known hosts.
   */
  def getSshServers(sshConfig: Config): Map[String, HostConfig] = {
    val serversConfList = gotListMap(convert(sshConfig), "sshServers")

    if (serversConfList == null) {
      log.debug("value for sshServers is not specified")
      return Map[String, HostConfig]()
    }

    (for {
      conf ← serversConfList
      componentName = gt[String](conf, "componentName", ActionException("componentName for ssh connection must be set"))
      hostname = gt[String](conf, "host-name", ActionException("host-name for ssh connection must be set"))
      port = getOrElse(conf, 22, "port")
      username = gt[String](conf, "username", ActionException("username for ssh connection must be set"))
      keyfileLocations = gotListString(conf, "keyfileLocations")
      pass = gotString(conf, "password")
    } yield {
      val sshLogin = PasswordLogin(username, PasswordProducer.fromString(pass))
      val verifier = HostKeyVerifiers.KnownHosts
      componentName → HostConfig(login = sshLogin, hostname = hostname, port = port, hostKeyVerifier = verifier)
    }).toMap
  }

  /**
   * ALPN offers `protocols` in the given order. `NO_ADVERTISE` makes the handshake go on without a
   * protocol when none matches, and `ACCEPT` keeps whatever the server picks.
   */
  def loadSslContext(config: Config, protocols: String*): SslContext = {
    val alpn = new ApplicationProtocolConfig(
      ApplicationProtocolConfig.Protocol.ALPN,
      ApplicationProtocolConfig.SelectorFailureBehavior.NO_ADVERTISE,
      ApplicationProtocolConfig.SelectedListenerFailureBehavior.ACCEPT,
      protocols*)
    gotMap(convert(config), "https") match {
      // With no `https` section, the default trust store is used. OpenSSL is chosen when it
      // supports ALPN and the JDK provider otherwise, and the HTTP/2 cipher list is filtered down
      // to what the provider supports.
      case null ⇒
        val provider =
          if (OpenSsl.isAlpnSupported) SslProvider.OPENSSL
          else SslProvider.JDK

        SslContextBuilder.forClient()
          .sslProvider(provider)
          .ciphers(Http2SecurityUtil.CIPHERS, SupportedCipherSuiteFilter.INSTANCE)
          .applicationProtocolConfig(alpn)
          .build()
      case https ⇒
        // The PKCS12 file serves as both key store and trust store, and one password unlocks both.
        val password = getString(https, "password").toCharArray

        val ks = KeyStore.getInstance("PKCS12")

        val keystore = new FileInputStream(getString(https, "file"))
        require(keystore != null, "Keystore required!")
        ks.load(keystore, password)

        val keyManagerFactory = KeyManagerFactory.getInstance("SunX509")
        keyManagerFactory.init(ks, password)

        val tmf = TrustManagerFactory.getInstance("SunX509")
        tmf.init(ks)

        SslContextBuilder.forClient()
          .keyManager(keyManagerFactory)
          .trustManager(tmf)
          .applicationProtocolConfig(alpn)
          .build()
    }

  }

  /**
   * Splits one "key=value" line and trims both sides, so "acks = all" gives key "acks" and value
   * "all". A line with no "=" throws `ArrayIndexOutOfBoundsException`.
   */
  def setProperty(props: Properties, str: String): Unit = {
    val p: Array[String] = str.split("=")
    props.setProperty(p(0).trim, p(1).trim)
  }

  /**
   * Each string in the list `name` is parsed with `setProperty`, in list order; a repeated key
   * keeps its last value.
   */
  def loadProperties(conf: Config, name: String): Properties = {
    val props = new Properties

    val setter: String => Unit = str => setProperty(props, str)

    conf.getStringList(name).forEach(setter(_))

    props
  }

  /**
   * Reads the global `config`, so `_config` must already be set. Each `app.kafka` entry is keyed
   * by `componentName`, and its `config` list becomes its Properties.
   */
  def loadKafkaProperties: Map[String, Properties] =
    if (config.hasPath("app.kafka")) {
      val m = mutable.Map[String, Properties]()
      config.getConfigList("app.kafka")
        .forEach((conf: Config) ⇒ {
          val name = conf.getString("componentName")
          m(name) = loadProperties(conf, "config")
        })
      m.toMap
    } else {
      log.debug("value for app.kafka is not specified")
      Map[String, Properties]()
    }

  /**
   * Replaces `kafkaProperties` only when `app.kafka.brokers` is present in `conf`. Keys then
   * become "consumer.<name>" and "producer.<name>" instead of the plain component name. It always
   * rebuilds the MQ, JMS, SQL and SSH settings from `cfg`, leaving the HTTP settings, SSL contexts
   * and `vars` as they were.
   */
  def setAsit(conf: mutable.LinkedHashMap[String, Any], cfg: Config): Unit = {
    val brokers = gotListMap(conf, List("app", "kafka", "brokers"))

    if (brokers != null) {
      val m = mutable.Map[String, Properties]()

      // A broker without that config list adds no entry for that prefix.
      def add(name: String, list: mutable.Buffer[String], prefix: String): Unit = if (list != null) {
        val props = new Properties
        val setter: String => Unit = setProperty(props, _)
        list.foreach(setter)
        m(s"$prefix.$name") = props
      }

      brokers.foreach(b ⇒ {
        val name = getString(b, "componentName")
        add(name, gotListString(b, "consumerConfig"), "consumer")
        add(name, gotListString(b, "producerConfig"), "producer")
      })
      kafkaProperties = m.toMap
      log.debug(s"set kafkaProperties to $kafkaProperties")
    }
    val app = cfg.getConfig("app")
    mqIBMConfigs = loadMQIBMConfigs(app)
    setJmsIBMClients()
    mqConfigs = loadMQConfigs(app)
    setJmsClients()
    sqlProperties = loadSqlProperties(app)
    sshServers = getSshServers(app)
  }

  /**
   * Reads the same `mqManagers` list as `loadMQConfigs`, so each entry becomes both an IBM config
   * and a generic one. The `componentName`, `host`, `port`, `mqManagerName` and `channel` keys are
   * required, because `getString` and `getInt` throw; the TLS keys are optional.
   */
  private def loadMQIBMConfigs(config: Config): List[MQIBMConfig] =
    config.getOptionConfigList("mqManagers") match {
      case Some(managers) ⇒
        (for {
          manager ← managers
        } yield new MQIBMConfig {
          override val componentName: String = manager.getString("componentName")
          override val host: String = manager.getString("host")
          override val port: Int = manager.getInt("port")
          override val mqManagerName: String = manager.getString("mqManagerName")
          override val channel: String = manager.getString("channel")
          override val sslCipherSuite: Option[String] = manager.getStringOption("SSLCipherSuite")
          override val sslPeerName: Option[String] = manager.getStringOption("SSLPeerName")
          override val clientID: Option[String] = manager.getStringOption("ClientID")

          override val trustStore: Option[String] = manager.getStringOption("trustStore")
          override val trustStorePassword: Option[String] = manager.getStringOption("trustStorePassword")
          override val keyStore: Option[String] = manager.getStringOption("keyStore")
          override val keyStorePassword: Option[String] = manager.getStringOption("keyStorePassword")
          override val secureSocketProtocol: Option[String] = manager.getStringOption("secureSocketProtocol")
          override val keyStoreType: Option[String] = manager.getStringOption("keyStoreType")
        }
          )
      case _ ⇒
        log.debug("value for mqManagers is not specified")
        List[MQIBMConfig]()
    }

  /**
   * `context` is required, because `getMapString` throws when it is missing. Login, password,
   * `transacted` and `acknowledgeMode` may be absent.
   */
  def loadMQConfigs(config: Config): List[MQConfig] =
    config.getOptionConfigList("mqManagers") match {
      case Some(managers) ⇒
        (for {
          manager ← managers
        } yield new MQConfig {
          override val componentName: String = manager.getString("componentName")
          override val login: Option[String] = manager.getStringOption("login")
          override val password: Option[String] = manager.getStringOption("password")
          override val context: Map[String, String] = manager.getMapString("context")
          override val transacted: Option[Boolean] = manager.getBooleanOption("transacted")
          override val acknowledgeMode: Option[Int] = manager.getIntOption("acknowledgeMode")
        }
          )
      case _ ⇒
        log.debug("value for mqManagers is not specified")
        List[MQConfig]()
    }

  /**
   * The level check skips building the colored message when debug logging is off.
   */
  def getLocalFileContentInBytes(fileName: String): Array[Byte] = {
    if (log.isDebugEnabled)
      log.debug(LogColors.LWHITE + "getLocalFileContent in bytes " + fileName + LogColors.LRESET)
    Files.readAllBytes(Paths.get(fileName))
  }

  /**
   * Tries the path as given, then relative to `pathAsit`. For "body.json" with `pathAsit` "sim",
   * it reads "body.json" and then "sim/body.json". An absolute path is tried twice unchanged. If
   * both reads fail, the second failure is wrapped in `ActionException`.
   */
  def readBytes(path: String): Array[Byte] =
    Try(getLocalFileContentInBytes(path))
      .orElse(Try(getLocalFileContentInBytes(Paths.get(pathAsit).resolve(path).toString))) match {
      case Success(value) ⇒ value
      case Failure(exception) ⇒
        log.debug("error", exception)
        throw ActionException(s"test body of message on $path not resolved", exception)
    }

  /**
   * An unknown charset name throws `UnsupportedEncodingException`.
   */
  def readString(path: String, charsetName: String = "UTF-8"): String = new String(readBytes(path), charsetName)

  /**
   * With `results` "./results" and run "r1", this gives the absolute form of "results/r1" when
   * that folder exists or the path is absolute; otherwise it resolves under `homePath`.
   */
  def resultDirectory(runUuid: String): Path = resolvePath(results) / runUuid

  /**
   * With `create`, the folder is made; without it, a missing folder or a plain file fails
   * `require` with `IllegalArgumentException`.
   */
  def statsLogDirectory(runUuid: String, create: Boolean = false): Path = {
    val dir = resultDirectory(runUuid)

    if (create) {
      dir.mkdirs
    } else {
      require(dir.toFile.exists, s"Any directory '$dir' doesn't exist")
      require(dir.toFile.isDirectory, s"Any directory '$dir' is not a directory")
      dir
    }
  }

  val bufferSize = 8192

  /**
   * Keys are exact runtime classes, so a request must be looked up by its own class. `OTWsClose`
   * is a singleton object and is keyed by its class. All three WebSocket request kinds share
   * `WsConnector`.
   */
  val connectors = Map[Class[_ <: OTRequest], Connector](
    classOf[OTHttp] -> HttpConnector,
    classOf[OTJdbc] -> JdbcConnector,
    classOf[OTKafka] -> KafkaConnector,
    classOf[OTJmsIBM] -> JMSIBMConnector,
    classOf[OTJms] -> JMSConnector,
    classOf[OTWsOpen] -> WsConnector,
    classOf[OTWsMessage] -> WsConnector,
    OTWsClose.getClass -> WsConnector
  )

  /**
   * The XML and regex parsers read `cacheMaxCapacity` on first access, which fails while it is
   * still null. Their limits stay fixed after that, even if the config changes.
   */
  lazy val defaultJsonParsers: JsonParsers = new JsonParsers()
  lazy val defaultXmlParsers: XmlParsers = new XmlParsers(cacheMaxCapacity.xpath)
  lazy val defaultPatterns: Patterns = new Patterns(cacheMaxCapacity.regex)

  /**
   * Lazy, so `getMap` and the loaders can log whenever they first run.
   */
  lazy val log: Logger = LoggerFactory.getLogger(getClass)

  val debugDelay = false
  val debugStartTime = false
}
