/*
 * Runs JMS queue operations (send, consume one message, drain, browse with a filter and count)
 * against a broker described by the JNDI entries in MQConfig.context. Each public method passes a
 * local helper to withConnectionFactory, which builds a fresh InitialContext, looks up
 * "ConnectionFactory" and removes it again, so nothing is pooled between calls. Inside a helper,
 * getConnection opens a connection (closed by withResources), and sessionAndQueue creates the
 * session and queue with the configured transaction and acknowledge settings; transacted sessions
 * are committed after the work. Failures are logged and rethrown instead of being turned into
 * empty results. The ActiveMQ SSL store paths live in JVM-wide system properties, which are
 * swapped for the duration of each call.
 */
package io.ot.executors.jms

import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import io.ot.config.MQConfig
import io.utils.Functions.retryTimeout
import io.utils.Resources.withResources
import org.slf4j.LoggerFactory

import java.util
import javax.jms._
import javax.naming.InitialContext
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Holds only the configuration, so each operation opens and closes its own JNDI context,
 * connection and session.
 */
class JMSMQClient(val manager: MQConfig) {

  lazy val log = LoggerFactory.getLogger(this.getClass)

  // The ActiveMQ SSL store system properties are cleared, optionally taken from the
  // Artemis connection URL, and the previous values are restored afterwards.
  def withConnectionFactory[V](f: ConnectionFactory => V): V = {
    // These keys are JVM-wide system properties, so their temporary values are visible to every
    // thread while a call is running.
    val trustStoreKey = "org.apache.activemq.ssl.trustStore"
    val keyStoreKey = "org.apache.activemq.ssl.keyStore"

    // The old values are captured before clearing so the finally block can write them back once
    // the operation finishes.
    val savedTrustStore = System.getProperty(trustStoreKey)
    val savedKeyStore = System.getProperty(keyStoreKey)

    if (savedTrustStore != null) {
      System.clearProperty(trustStoreKey)
    }
    if (savedKeyStore != null) {
      System.clearProperty(keyStoreKey)
    }

    // Every context entry is copied unchanged into the JNDI environment, including the factory URL
    // with its query string.
    val p = new util.Properties
    log.debug(s"context: ${manager.context}")
    p.putAll(manager.context.asJava)

    manager.context.get("java.naming.factory.initial") match {
      case Some(value) =>
        // Only the Artemis factory has its URL scanned for store paths; with any other factory the
        // operation runs with both properties cleared.
        if (value == "org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory") {
          manager.context.get("connectionFactory.ConnectionFactory") match {
            case Some(value) =>
              val url = value.split("\\?")
              if(url.length == 2) {
                val par = url(1)
                val pars = par.split("&").map(_.trim())
                pars.foreach {
                  case a if a.startsWith("trustStorePath=") =>
                    val v = a.drop("trustStorePath=".length)
                    System.setProperty(trustStoreKey, v)
                    log.debug(s"set system property ${trustStoreKey}=${v}")
                  case a if a.startsWith("keyStorePath=") =>
                    val v = a.drop("keyStorePath=".length)
                    System.setProperty(keyStoreKey, v)
                    log.debug(s"set system property ${keyStoreKey}=${v}")
                  // Other query parameters are ignored here but still reach the broker through the
                  // unchanged URL in the context.
                  case _ =>
                }
              }
            case None =>
              throw new Exception("context must have 'connectionFactory.ConnectionFactory' for org.apache.activemq.artemis.jndi.ActiveMQInitialContextFactory")
          }
        }
      case None =>
        throw new Exception("context must have 'java.naming.factory.initial'")
    }
    log.debug(s"Trying to connect ${manager.context}")
    var initialContext: InitialContext = null
    try {
      // The Artemis factory reads "connectionFactory.ConnectionFactory" from these properties to
      // register the name that is looked up on the next line.
      initialContext = new InitialContext(p)
      val cf = initialContext.lookup("ConnectionFactory").asInstanceOf[ConnectionFactory]
      // f runs while the store properties are set, so any connection it opens sees them. Its
      // result or exception passes through once the finally block has run.
      f(cf)
    } finally {
      if (initialContext != null) {
        initialContext.close()
      }
      if(savedTrustStore != null) {
        System.setProperty(trustStoreKey, savedTrustStore)
      }
      if(savedKeyStore != null) {
        System.setProperty(keyStoreKey, savedKeyStore)
      }
    }
  }

  /**
   * Credentials are used only when both login and password are configured; if either is missing,
   * the factory's default identity is used.
   */
  def getConnection(connectionFactory: ConnectionFactory): Connection = {
    (manager.login, manager.password) match {
      case (Some(login), Some(password)) => connectionFactory.createConnection(login, password)
      case _ => connectionFactory.createConnection()
    }
  }

  /**
   * Returns the JMS message that was sent. Only Array[Byte] and String bodies are handled; any
   * other body type fails with a MatchError, which is logged and rethrown.
   */
  def sendMessage(msg: SimpleMessage[_], qName: String): Any = {
    def _sendMessage(msg: SimpleMessage[_], qName: String, connectionFactory: ConnectionFactory) = {
      Try(
        withResources(getConnection(connectionFactory)) { connection =>
          connection.start()
          val (session, queue) = sessionAndQueue(connection, qName)
          val queueSender = session.createProducer(queue)

          // Headers are applied before the body is written, and the same header mapping is used
          // for both message kinds.
          val jmsMessage = msg.body match {
            case body: Array[Byte] =>
              val byteMsg = session.createBytesMessage()
              setMsgHeaders(msg, byteMsg)
              byteMsg.writeBytes(body)
              byteMsg
            case body: String =>
              val textMsg = session.createTextMessage()
              setMsgHeaders(msg, textMsg)
              textMsg.setText(body)
              textMsg
          }

          // Under JMS, send stamps the producer's delivery mode onto the message, so this header
          // must also be set on the producer to take effect. A non-numeric value throws here.
          msg.headersGet("JMSDeliveryMode").foreach(dm =>
            queueSender.setDeliveryMode(dm.toInt)
          )

          queueSender.send(jmsMessage)
          // In a transacted session the message reaches the queue only after this commit.
          if (session.getTransacted) session.commit()
          jmsMessage
        }
      ) match {
        case Success(x) =>
          // The success line is written at info level, but only when debug logging is enabled.
          if (log.isDebugEnabled) {
            log.info(s"Message successfully sent to $qName")
          }
          x
        case Failure(e) =>
          log.error("", e)
          throw e
      }
    }

    this.withConnectionFactory(_sendMessage(msg, qName, _))
  }

  /**
   * Maps the reserved JMS header names to typed setters. Values are turned into strings and parsed
   * with toInt, toLong or toBoolean, so a malformed value aborts the send. JMSDestination is
   * accepted but ignored. Every other header becomes a string property.
   */
  private def setMsgHeaders(msg: SimpleMessage[_], jmsMessage: Message): Unit = {
    type ReservedHeadersHandlers = Map[String, (String, Message) => Unit]
    def reservedWords: ReservedHeadersHandlers = Map(
      "JMSCorrelationID" -> ((value: String, msg: Message) => msg.setJMSCorrelationID(value)),
      "JMSDeliveryMode" -> ((value: String, msg: Message) => msg.setJMSDeliveryMode(value.toInt)),
      "JMSDestination" -> ((_: String, _: Message) => {}),
      "JMSExpiration" -> ((value: String, msg: Message) => msg.setJMSExpiration(value.toLong)),
      "JMSMessageID" -> ((value: String, msg: Message) => msg.setJMSMessageID(value)),
      "JMSPriority" -> ((value: String, msg: Message) => msg.setJMSPriority(value.toInt)),
      "JMSRedelivered" -> ((value: String, msg: Message) => msg.setJMSRedelivered(value.toBoolean)),
      "JMSTimestamp" -> ((value: String, msg: Message) => msg.setJMSTimestamp(value.toLong)),
      "JMSType" -> ((value: String, msg: Message) => msg.setJMSType(value)),
    )

    // Names are matched exactly and case-sensitively, so "jmspriority" is treated as an ordinary
    // property.
    val (reservedKV, unReservedKV) = msg.headers.partition { case (k, _) => reservedWords.keys.exists(_ == k) }
    reservedKV.foreach {
      // For example ("JMSPriority", 7) becomes "7", which is passed to setJMSPriority(7).
      case (k, v) => reservedWords(k)(String.valueOf(v), jmsMessage)
    }
    // If the message rejects a property, only a warning is logged and the remaining headers are
    // still applied.
    unReservedKV.foreach {
      case (k: String, v: String) => {
        try {
          jmsMessage.setStringProperty(k, v)
        } catch {
          case th: Throwable => log.warn(th.getMessage)
        }
      }
    }
  }

  /**
   * Consumes one message, waiting up to timeout milliseconds. An empty queue raises
   * ActionException instead of returning None, so a normal return is always Some. An empty
   * selector means no filtering under JMS.
   */
  def readMessage(qName: String, timeout: Long, selector: String = ""): Option[Message] = {

    def _readMessage(qName: String, timeout: Long, selector: String = "", connectionFactory: ConnectionFactory) = {
      Try {
        if (log.isDebugEnabled) {
          log.debug(s"Trying to read from $qName(timeout: $timeout ms) with selector: $selector")
        }
        withResources(getConnection(connectionFactory)) { connection =>
          connection.start()
          val (session, queue) = sessionAndQueue(connection, qName)
          val queueReader = session.createConsumer(queue, selector)

          val msg = Option(queueReader.receive(timeout))
          // Committing removes the consumed message in transacted mode; without the commit,
          // closing the session rolls the receive back.
          if (session.getTransacted) session.commit()
          msg.getOrElse(throw ActionException(s"No message was read from $qName"))
        }
      } match {
        case Success(x) =>
          if (log.isDebugEnabled) {
            log.info(s"Message successfully read from $qName\nMessage is $x")
          }
          // Reads the body only for logging. After the BytesMessage branch, the read position is
          // at the end, so a caller must call reset before reading the bytes again.
          x match {
            case msg: TextMessage =>
              if (log.isDebugEnabled) {
                log.debug(s"text is ${msg.getText}")
              }
            case msg: BytesMessage =>
              msg.reset()
              val size = msg.getBodyLength
              val bytes = new Array[Byte](size.toInt)
              msg.readBytes(bytes)
              if (log.isDebugEnabled) {
                log.debug(s"bytes is $bytes")
              }
            case jm: Message =>
              if (log.isDebugEnabled) {
                log.debug(s"Message body is ${jm.getBody[String](_)}")
              }
          }
          Some(x)
        case Failure(e) =>
          log.error("", e)
          throw e
      }
    }

    this.withConnectionFactory(_readMessage(qName, timeout, selector, _))
  }
  /**
   * Behaves like readMessage, including throwing when nothing arrives, but skips the debug logging
   * of the attempt and the message body.
   */
  def readMessageNoLog(qName: String, timeout: Int, selector: String = ""): Option[Message] = {
    def _readMessageNoLog(qName: String, timeout: Int, selector: String = "", connectionFactory: ConnectionFactory) = {
      Try {
        withResources(getConnection(connectionFactory)) { connection =>
          connection.start()
          val (session, queue) = sessionAndQueue(connection, qName)
          val queueReader = session.createConsumer(queue, selector)

          val msg = Option(queueReader.receive(timeout))
          if (session.getTransacted) session.commit()
          msg.getOrElse(throw ActionException(s"No message was read from $qName"))
        }
      } match {
        case Success(x) =>
          Some(x)
        case Failure(e) =>
          log.error("", e)
          throw e
      }
    }
    this.withConnectionFactory(_readMessageNoLog(qName, timeout, selector, _))
  }

  /**
   * Drains the queue by receiving until a single wait of timeout milliseconds yields nothing, and
   * returns how many messages were consumed. Under JMS, a timeout of 0 blocks indefinitely once
   * the queue is empty.
   */
  def cleanQueue(qName: String, timeout: Int, selector: String = ""): Int = {
    def _cleanQueue(qName: String, timeout: Int, selector: String = "", connectionFactory: ConnectionFactory): Int = {
      var count = 0
      withResources(getConnection(connectionFactory)) { connection =>
        connection.start()
        val (session, queue) = sessionAndQueue(connection, qName)
        val queueReader = session.createConsumer(queue, selector)
        while (queueReader.receive(timeout) != null) {
          count = count + 1
          if (log.isDebugEnabled) {
            log.debug(s"Message read from $qName")
          }
          // Writes a progress line at every thousandth message, for example at 1000 and 2000.
          if (count % 1000 == 0 && log.isDebugEnabled) {
            log.debug(s"$count messages was read from $qName...")
          }
        }
        // A single commit after the loop removes every drained message at once in transacted mode.
        if (session.getTransacted) session.commit()
        count
      }
    }
    this.withConnectionFactory(_cleanQueue(qName, timeout, selector, _))
  }

  /**
   * Looks for the first message, in queue order, that matches both the selector and filter,
   * without consuming it. The browsing pass is handed to retryTimeout together with timeout and
   * 2000.
   */
  def browseMessage(
                     qName: String,
                     selector: String = "",
                     timeout: Long,
                     filter: Message => Boolean = _ => true
                   ): Option[Message] = {
    def _browseMessage(
                        qName: String,
                        selector: String = "",
                        timeout: Long,
                        filter: Message => Boolean = _ => true,
                        connectionFactory: ConnectionFactory
                      ): Option[Message] = {
      Try {
        if (log.isDebugEnabled) {
          log.debug(s"Trying to browse from $qName with selector: $selector and timeout = $timeout milliSecs")
        }
        withResources(getConnection(connectionFactory)) { connection =>
          connection.start()

          val (session, queue) = sessionAndQueue(connection, qName)

          retryTimeout(timeout, 2000) {
            // A new browser is created on each pass, so every pass sees the queue's current
            // contents.
            val queueReader: QueueBrowser = session.createBrowser(queue, selector)
            val msgEnum: util.Enumeration[_] = queueReader.getEnumeration
            while (msgEnum.hasMoreElements) {
              val curMsg = msgEnum.nextElement() match {
                case msg: Message => Some(msg)
                case _ => None
              }
              // Non-Message elements become None and are never passed to the filter.
              if (curMsg.exists(filter)) {
                queueReader.close()
                // This return leaves _browseMessage itself rather than just the block, so a match
                // found here skips the Success logging below.
                return curMsg //scalastyle:ignore
              }
            }
            if (log.isDebugEnabled) {
              log.debug("Message not found, closing browser")
            }
            queueReader.close()
            // None marks a pass that found no match.
            None
          }
        }
      } match {
        // Unlike readMessage, finding nothing is not an error: Success(None) is returned quietly.
        case Success(x) if x.isDefined =>
          if (log.isDebugEnabled) {
            log.info(s"Message successfully browsed from $qName\nMessage is $x")
          }
          x
        case Success(None) =>
          None
        case Failure(e) =>
          log.error("", e)
          throw e
      }
    }

    this.withConnectionFactory(_browseMessage(qName, selector, timeout, filter, _))
  }

  /**
   * Counts the messages a browser enumerates for the selector, without consuming them. The result
   * reflects the queue at the moment of browsing.
   */
  def count(qName: String, selector: String = ""): Int = {
    def _count(qName: String, selector: String = "", connectionFactory: ConnectionFactory) = {
      Try {
        if (log.isDebugEnabled) {
          log.debug(s"Trying to browse from $qName with selector: $selector to count messages")
        }
        withResources(getConnection(connectionFactory)) { connection =>
          val (session, queue) = sessionAndQueue(connection, qName)

          val queueReader: QueueBrowser = session.createBrowser(queue, selector)
          val msgEnum: util.Enumeration[_] = queueReader.getEnumeration
          var count: Int = 0
          while (msgEnum.hasMoreElements) {
            count += 1
            msgEnum.nextElement()
          }
          count
        }
      } match {
        case Success(x) =>
          if (log.isDebugEnabled) {
            log.info(s"Message count in $qName is $x")
          }
          x
        case Failure(e) =>
          log.error("", e)
          throw e
      }
    }

    this.withConnectionFactory(_count(qName, selector, _))
  }

  /**
   * Sessions are non-transacted with AUTO_ACKNOWLEDGE unless the config says otherwise. Under JMS
   * the acknowledge mode is ignored for transacted sessions.
   */
  private def sessionAndQueue(connection: Connection, qName: String): (Session, Queue) = {
    val session = connection.createSession(manager.transacted.getOrElse(false), manager.acknowledgeMode.getOrElse(Session.AUTO_ACKNOWLEDGE))
    val queue = session.createQueue(qName)
    (session, queue)
  }

}

/**
 * The factory method only wraps the constructor and adds no caching.
 */
object JMSMQClient {
  def apply(manager: MQConfig): JMSMQClient = new JMSMQClient(manager)
}
