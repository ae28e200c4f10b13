/*
 * Exercises the JMS steps against an embedded Artemis broker on a free local port. withBroker
 * starts the broker and sets url, and config builds an mqManagers entry whose JNDI context points
 * at that url. Each script's final step copies its session variables into the shared seen map for
 * the assertions. The first test also runs a small reply service on the broker; the IBM test puts
 * a client on the broker's ConnectionFactory in its script's init. The remaining tests check a
 * transacted read, request equality, password hiding and config loading without a broker run.
 */
package io.ot.jmstest

import io.ot.*
import io.ot.api.{GetMessageCount, OTJms, OTJmsIBM}
import io.ot.api.model.SimpleMessage
import io.ot.builder.*
import io.ot.commons.session.TestContext
import io.ot.config.{MQConfig, MQIBMConfig}
import com.typesafe.config.ConfigFactory
import io.ot.executors.jms.{JMSIBMClient, JMSIBMMQClient, JMSMQClient}
import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ
import org.apache.activemq.artemis.jms.client.ActiveMQConnectionFactory
import org.junit.Assert.*
import org.junit.Test

import javax.jms.{Session, TextMessage}
import scala.collection.mutable

/** An Artemis broker on 127.0.0.1, the mqManagers entry that points at it, and what a script saw. */
object JmsTest {
  /**
   * Shared by every test and never cleared: a later run overwrites keys, so each test should read
   * only the keys its own script saves.
   */
  val seen = mutable.Map[String, Any]()
  /**
   * Empty until withBroker runs, and config and JmsIBMScript both read it, so both must be used
   * inside withBroker.
   */
  var url = ""

  /**
   * A variable the context lacks is saved as null.
   */
  def saveVars(names: String*): TestContext => Unit = tc => names.foreach(k => seen(k) = tc.getVariableOrElse[Any](k)(null))

  def withBroker(body: => Unit): Unit = {
    val port = TestKit.freePort()
    url = s"tcp://127.0.0.1:$port"
    // With persistence and security off, messages stay in memory and connections need no login.
    val broker = new EmbeddedActiveMQ().setConfiguration(new ConfigurationImpl()
      .setPersistenceEnabled(false).setSecurityEnabled(false).addAcceptorConfiguration("tcp", url))
    broker.start()
    // The broker is stopped even when body throws.
    try body finally broker.stop()
  }

  // Both loaders read every mqManagers entry: the IBM fields and the JNDI context.
  def config: String =
    // $url is read each time config is called, so the text carries the port of the broker that is
    // running then.
    s"""app.vars.who = "ot"
       |app.mqManagers = [{
       |  componentName = "mq", host = "127.0.0.1", port = 1414, mqManagerName = "QM1", channel = "APP.SVRCONN", transacted = true
       |  context { java.naming.factory.initial = "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory"
       |            connectionFactory.ConnectionFactory = "$url" }
       |}]""".stripMargin
}

/** Sends a request, gets the service's reply by corrid=msgid, counts with an SQL selector, receives it by XPath. */
class JmsScript extends Script {
  /**
   * Order matters. clean empties OT.OUT first, so cleanedCount is 0. get browses the reply and
   * leaves it on the queue, so count finds 1 and receive can still take it.
   */
  def load: Load = Load(
    "clean" -> Load(Clean("jms:mq:queue:OT.OUT")),
    "send" -> Load(JmsSend("mq:queue:OT.IN", Map("saveJMSMessageID" -> "sentId"), """<ping who="${who}"/>""", Map("kind" -> "ping"))),
    "get" -> Load(JmsGet("mq:queue:OT.OUT", Map("browse" -> true, "timeout" -> 5000, "holder" -> "browsed"))),
    "count" -> Load(() => OTJms("mq:queue:OT.OUT", GetMessageCount, Dict("selector" -> "_SQL_kind='pong'"), null, null)),
    "receive" -> Load(JmsReceive("mq:queue:OT.OUT", Map("selector" -> "_XPATH_/pong/ping/@who='${who}'", "timeout" -> 5000, "holder" -> "reply"))),
    "after" -> Load(JmsTest.saveVars("cleanedCount", "sentId", "JMSMessageID", "browsed", "msgCount", "reply"))
  )
}

/** IBM MQ's JMS-level operations on the broker's ConnectionFactory, put into Library.jmsIBMClients. */
class JmsIBMScript extends Script {
  /**
   * Replaces Library.jmsIBMClients with a single mq entry built on the broker's ConnectionFactory
   * with an empty environment.
   */
  override def init: Load = Load(() => {
    Library.jmsIBMClients = Map("mq" -> JMSIBMClient(JMSIBMMQClient(new ActiveMQConnectionFactory(JmsTest.url), "QM1", new java.util.Hashtable()), "QM1"))
  })
  /**
   * put, browse, count and receive all work on the same single message; receive takes it, so the
   * clean that follows finds nothing and cleanedCount is 0.
   */
  def load: Load = Load(
    "put" -> Load(Send(Endpoint("jms:mq:queue:OT.IBM"), Message("""<order id="${who}"/>""", Map("kind" -> "order")))),
    "get" -> Load(JmsIBMGet("mq:queue:OT.IBM", Map("selector" -> "msgid=msgid", "browse" -> "true", "timeout" -> "5000", "holder" -> "browsed"))),
    "count" -> Load(() => OTJmsIBM("mq:queue:OT.IBM", GetMessageCount, Dict("selector" -> "_SQL_kind='order'"), null, null)),
    "receive" -> Load(JmsIBMReceive("mq:queue:OT.IBM", Map("selector" -> "_XPATH_/order/@id='ot'", "timeout" -> "5000", "holder" -> "got"))),
    "clean" -> Load(Clean("jmsibm:mq:queue:OT.IBM")),
    "after" -> Load(JmsTest.saveVars("browsed", "msgCount", "got", "cleanedCount"))
  )
}

class JmsTest {
  @Test def jmsSendReceiveBySelectorsGetCountAndClean(): Unit = JmsTest.withBroker {
    // The service under test: answers each request on OT.IN on OT.OUT, correlated by message id.
    val conn = new ActiveMQConnectionFactory(JmsTest.url).createConnection()
    val session = conn.createSession(false, Session.AUTO_ACKNOWLEDGE)
    val replies = session.createProducer(session.createQueue("OT.OUT"))
    // Each request on OT.IN gets a reply on OT.OUT: the text is wrapped in pong, the correlation
    // id is set to the request's message id, and kind is "pong" only for kind "ping".
    session.createConsumer(session.createQueue("OT.IN")).setMessageListener { m =>
      val reply = session.createTextMessage(s"<pong>${m.asInstanceOf[TextMessage].getText}</pong>")
      reply.setJMSCorrelationID(m.getJMSMessageID)
      reply.setStringProperty("kind", if (m.getStringProperty("kind") == "ping") "pong" else "?")
      replies.send(reply)
    }
    // The connection must be started before the listener receives anything.
    conn.start()
    try {
      val records = TestKit.runTest("io.ot.jmstest.JmsScript", JmsTest.config)
      assertFalse("requests failed", Client.existsError)
      val s = JmsTest.seen
      assertEquals(0, s("cleanedCount"))
      assertTrue(s("sentId").toString.startsWith("ID:"))
      // The id saved by saveJMSMessageID is the same value the read steps put in JMSMessageID.
      assertEquals(s("sentId"), s("JMSMessageID"))
      assertEquals("""<pong><ping who="ot"/></pong>""", s("browsed"))
      // The count arrives as the string "1", not a number.
      assertEquals("1", s("msgCount"))
      assertEquals(s("browsed"), s("reply"))
      for (t <- Seq("clean", "send", "get", "count", "receive"))
        assertTrue(t, records.exists(l => l.startsWith(s"REQUEST\t$t\t") && l.contains("\tOK\t")))
    } finally conn.close()
  }

  /** The client's read without logging on a transacted session takes the message off the queue. */
  @Test def aTransactedReadWithoutLogTakesTheMessage(): Unit = JmsTest.withBroker {
    // A transacted client whose JNDI context points at the current broker.
    val jms = JMSMQClient(new MQConfig {
      val componentName = "mq"; val login = None; val password = None; val acknowledgeMode = None
      val transacted = Some(true)
      val context = Map("java.naming.factory.initial" -> "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory",
        "connectionFactory.ConnectionFactory" -> JmsTest.url)
    })
    jms.sendMessage(SimpleMessage("m"), "OT.TX")
    assertTrue(jms.readMessageNoLog("OT.TX", 5000).isDefined)
    // A count of 0 after the read shows the read was committed and the message is gone from OT.TX.
    assertEquals(0, jms.count("OT.TX"))
  }

  /** A JMS request equals only a request of its kind, and equal requests hash alike (msgType takes no part). */
  @Test def requestsCompareWithOtherKindsAndNull(): Unit = {
    val jms = OTJms("mq:queue:Q", GetMessageCount, Dict("selector" -> "s"), "b", null)
    val ibm = OTJmsIBM("mq:queue:Q", GetMessageCount, Dict("selector" -> "s"), "b", null)
    assertFalse(jms.equals(null))
    assertFalse(ibm.equals(null))
    assertFalse(jms.equals(ibm))
    assertFalse(ibm.equals(jms))
    // Copies that differ only in msgType must hash the same.
    assertEquals(jms.hashCode, jms.copy(msgType = "bytes").hashCode)
    assertEquals(ibm.hashCode, ibm.copy(msgType = "bytes").hashCode)
  }
}

class JmsIBMTest {
  @Test def ibmGetCountReceiveAndCleanOnTheBrokersConnectionFactory(): Unit = JmsTest.withBroker {
    TestKit.runTest("io.ot.jmstest.JmsIBMScript", JmsTest.config)
    assertFalse("requests failed", Client.existsError)
    val s = JmsTest.seen
    assertEquals("""<order id="ot"/>""", s("browsed"))
    assertEquals("1", s("msgCount"))
    assertEquals(s("browsed"), s("got"))
    assertEquals(0, s("cleanedCount"))
  }

  @Test def anMqManagersTextHidesItsPasswords(): Unit = {
    val c = new MQIBMConfig {
      val componentName = "mq"; val host = "127.0.0.1"; val port = 1414; val mqManagerName = "QM1"; val channel = "APP.SVRCONN"
      val sslCipherSuite = Some("TLS_AES_128_GCM_SHA256"); val sslPeerName = None; val clientID = None; val secureSocketProtocol = None
      val trustStore = Some("trust.jks"); val trustStorePassword = Some("tsecret"); val keyStore = Some("key.jks"); val keyStorePassword = Some("ksecret"); val keyStoreType = None
    }
    // Both passwords contain "secret", so any trace of them in toString fails the check.
    assertFalse(c.toString, c.toString.contains("secret"))
  }

  /** TLS with a trust store and no key store password: the entry loads, with no client key. */
  @Test def anMqManagerWithTlsAndNoKeyStorePasswordLoads(): Unit = {
    // jmsIBMClients is read right after Library.config is assigned, so that assignment is what
    // loads the TLS entry, here with a trust store and no key store password.
    Library.config = ConfigFactory.parseFile(TestKit.config(
      s"""app.mqManagers = [{ componentName = "mq", host = "127.0.0.1", port = 1414, mqManagerName = "QM1", channel = "APP.SVRCONN",
         |  SSLCipherSuite = "TLS_RSA_WITH_AES_128_CBC_SHA256", trustStore = "${io.ot.httptest.Servers.keystore.getPath}", trustStorePassword = "changeit"
         |  context.java.naming.factory.initial = "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory" }]""".stripMargin)).resolve()
    assertEquals(Set("mq"), Library.jmsIBMClients.keySet)
  }
}
