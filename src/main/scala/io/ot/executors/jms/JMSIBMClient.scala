/*
 * Adapts endpoint URIs to queue operations on an IBM MQ client: each public operation parses the
 * queue name (and, for count, read and browse, an optional selector) from the URI and delegates to
 * the wrapped client. Received JMS or MQ messages are then turned into SimpleMessage values
 * carrying the body plus a string header map built from message properties and standard header
 * fields. Failing to parse a queue name, or receiving no message on read or browse, raises
 * ActionException.
 */
package io.ot.executors.jms

import com.ibm.mq.MQMessage
import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import javax.jms._
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

class JMSIBMClient(jms: JMSIBMMQClient, val qmgrName: String) extends AbstractJMS {
  lazy val log = LoggerFactory.getLogger(getClass)

  /**
   * Takes the text after ":queue:" up to the first "?", so "jms:queue:ORDERS?selector=x" yields
   * "ORDERS"; a URI without ":queue:" throws.
   */
  private def getQueueName(uri: String): String = {
    val queueRegex = ".+:queue:([^\\?]+)\\?*.*".r
    uri match {
      case queueRegex(q) => q
      case _ => throw ActionException(s"Cannot parse queue name from endpoint: $uri")
    }
  }

  /**
   * Everything after "selector=" is captured, including any later parameters, so
   * "jms:queue:Q?selector=a='1'" yields "a='1'"; no selector gives an empty string.
   */
  private def getSelector(uri: String): String = {
    val selectorRegex = ".+:.+\\?.*selector=(.+)".r
    uri match {
      case selectorRegex(selector) => selector
      case _ =>
        ""
    }
  }

  override def count(uri: String): Int = {
    val q: String = getQueueName(uri)
    val selector: String = getSelector(uri)
    jms.count(q, selector)
  }

  override def send(uri: String, message: SimpleMessage[_]): SimpleMessage[_] = {
    val q: String = getQueueName(uri)
    JMSMessageToSimpleMessage(jms.sendMessage(message, q))
  }

  override def read(uri: String, timeout: Long): SimpleMessage[_] = {
    val q: String = getQueueName(uri)
    val selector: String = getSelector(uri)
    // An empty result from the client becomes an exception rather than an empty message.
    JMSMessageToSimpleMessage(
      jms.readMessage(q, timeout, selector).getOrElse(throw ActionException("No message received"))
    )
  }

  override def browse(uri: String, timeout: Long, filter: (Message) => Boolean = _ => true): SimpleMessage[_] = {
    val q: String = getQueueName(uri)
    val selector: String = getSelector(uri)
    JMSMessageToSimpleMessage(
      jms
        .browseMessage(q, selector, timeout, filter)
        .getOrElse(throw ActionException("No message received"))
    )
  }

  /**
   * Properties are merged first, so a property named like a JMS header is overwritten by the
   * header value.
   */
  private def getHeaders(msg: Message): Map[String, String] = {
    msg.getPropertyNames.asScala
      .map {
        case key: String =>
          key -> msg.getStringProperty(key)
      }
      .toMap ++ getJMSHeaders(msg)
  }

  private def getHeaders(msg: MQMessage): Map[String, String] = {
    msg
      .getPropertyNames("%")
      .asScala
      .map {
        case key: String =>
          key -> msg.getStringProperty(key)
      }
      .toMap ++ getJMSHeaders(msg)
  }

  private def getJMSHeaders(msg: Message): Map[String, String] = {
    Map(
      "JMSCorrelationID" -> msg.getJMSCorrelationID,
      "JMSDeliveryMode" -> msg.getJMSDeliveryMode.toString,
      "JMSDestination" -> String.valueOf(msg.getJMSDestination),
      "JMSExpiration" -> msg.getJMSExpiration.toString,
      "JMSMessageID" -> msg.getJMSMessageID,
      "JMSPriority" -> msg.getJMSPriority.toString,
      "JMSRedelivered" -> msg.getJMSRedelivered.toString,
      "JMSReplyTo" -> String.valueOf(msg.getJMSReplyTo),
      "JMSTimestamp" -> msg.getJMSTimestamp.toString,
      "JMSType" -> msg.getJMSType
    )
  }

  private def getJMSHeaders(msg: MQMessage): Map[String, String] = {
    Map(
      "JMSCorrelationID" -> msg.correlationId.toString,
      "JMSExpiration" -> msg.expiry.toString,
      "JMSMessageID" -> msg.messageId.toString,
      "JMSPriority" -> msg.priority.toString,
      "JMSTimestamp" -> msg.putDateTime.toString,
      "JMSType" -> msg.messageType.toString
    )
  }

  /**
   * Text and byte bodies are read eagerly; other JMS messages get a body function that converts on
   * demand; anything else is logged and returned as a text message describing its type.
   */
  private def JMSMessageToSimpleMessage(jmsMsg: Any): SimpleMessage[_] = jmsMsg match {
    case msg: TextMessage => SimpleMessage(msg.getText, getHeaders(msg))
    case msg: BytesMessage =>
      // Rewinds the stream so the whole body is read even if it was read before.
      msg.reset()
      val size = msg.getBodyLength
      val bytes = Array.ofDim[Byte](size.toInt)
      msg.readBytes(bytes)
      SimpleMessage(bytes, getHeaders(msg))
    case jm: Message =>
      SimpleMessage(
        body = (cls: Class[_]) => jm.getBody(cls).asInstanceOf[String],
        headers = getHeaders(jm)
      )
    case x =>
      log.error(s"unusual message type ${x.getClass.getCanonicalName}: $x")
      SimpleMessage(s"unusual message type ${x.getClass.getCanonicalName}: $x")
  }

  override def clean(uri: String): Int = {
    val q: String = getQueueName(uri)
    // Returns the client's count of removed messages after logging it.
    val messagesRead: Int = jms.cleanQueue(q, 1)
    log.info(s"$messagesRead messages successfully cleaned from '$q'")
    messagesRead
  }
}
