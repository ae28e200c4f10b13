/*
 * Implements those operations by parsing a queue name and an optional message selector out of the
 * endpoint URI and passing them to the wrapped client. Messages that come back are turned into
 * SimpleMessage values that carry the body and a header map. The header map joins the message
 * properties with the standard JMS headers. A URI with no parsable queue name fails with
 * ActionException before the client is called.
 */
package io.ot.executors.jms

import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import javax.jms.{BytesMessage, Message, TextMessage}
import org.slf4j.LoggerFactory

import scala.jdk.CollectionConverters._

class JMSClient(jms: JMSMQClient) extends AbstractJMS {

  val log = LoggerFactory.getLogger(this.getClass)

  /**
   * For "jms:queue:ORDERS?selector=x", the part after ":queue:" up to the first "?" is returned:
   * "ORDERS".
   */
  private def getQueueName(uri: String) = {
    val queueRegex = ".+:queue:([^\\?]+)\\?*.*".r
    // first we should parse queue name from the endpoint, using regex as the simplest way
    uri match {
      case queueRegex(q) => q
      case _ =>
        throw ActionException("Cannot parse queue name from endpoint: " + uri)
    }
  }

  private def getSelector(uri: String) = {
    // Everything after the last "selector=" is captured, to the end of the URI, so
    // "a:queue:Q?selector=type='A'" gives "type='A'".
    val selectorRegex = ".+:.+\\?.*selector=(.+)".r
    uri match {
      case selectorRegex(selector) => selector
      // An empty string stands for no selector.
      case _ => ""
    }
  }

  def count(uri: String): Int = {
    val q = getQueueName(uri)
    val selector = getSelector(uri)

    jms.count(q, selector)
  }

  def send(uri: String, message: SimpleMessage[_]): SimpleMessage[_] = {
    val q = getQueueName(uri)
    JMSMessageToSimpleMessage(jms.sendMessage(message, q))
  }

  def read(uri: String, timeout: Long): SimpleMessage[_] = {
    val q = getQueueName(uri)
    val selector = getSelector(uri)

    // An empty result from the client becomes an ActionException instead of a null message.
    JMSMessageToSimpleMessage(jms.readMessage(q, timeout, selector).getOrElse(throw ActionException("No message received")))
  }

  def browse(uri: String, timeout: Long, filter: Message => Boolean = _ => true): SimpleMessage[_] = {
    val q = getQueueName(uri)
    val selector = getSelector(uri)

    JMSMessageToSimpleMessage(jms.browseMessage(q, selector, timeout, filter).getOrElse(throw ActionException("No message received")))
  }

  private def getHeaders(msg: Message): Map[String, String] = {
    // The JMS headers are appended last, so they replace any property with the same name.
    msg.getPropertyNames.asScala.map(key => key match {case k: String => (k, msg.getStringProperty(k))}).toMap ++
    getJMSHeaders(msg)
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

  private def JMSMessageToSimpleMessage(jmsMsg: Any): SimpleMessage[_] = {
    jmsMsg match {
      case msg: TextMessage =>
        SimpleMessage(msg.getText, getHeaders(msg))
      case msg: BytesMessage =>
        // reset() moves the read position back to the start, so the whole body is read.
        msg.reset()
        val size = msg.getBodyLength
        val bytes = new Array[Byte](size.toInt)
        msg.readBytes(bytes)
        SimpleMessage(bytes, getHeaders(msg))
      case msg: Message =>
        // the body is read lazily, in the type asked for by the caller
        SimpleMessage((cls: Class[String]) => msg.getBody(cls), getHeaders(msg))
      // Anything that is not a JMS Message is logged and returned as a text body describing its
      // type, with no headers.
      case unknown: Any => {
        log.error("{LRED}\n" + "unusual message type " + unknown.getClass.getCanonicalName + ": " + unknown)
        SimpleMessage(new String("unusual message type " + unknown.getClass.getCanonicalName + ": " + unknown), Map[String,String]())
      }
    }
  }

  def clean(uri: String): Int = {
    val q = getQueueName(uri)
    // Returns the count that the client reports for the queue.
    val messagesRead = jms.cleanQueue(q, 1)

    if (log.isDebugEnabled) log.info("%d messages successfully cleaned from %s".format(messagesRead, q))

    messagesRead
  }
}
