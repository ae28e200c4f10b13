/*
 * Puts messages on IBM MQ queues and reads, browses, counts or drains them. Messages flagged as
 * MQRFH2 go out through the native MQ classes, over a queue manager connection built from qMgrName
 * and mqht, with an RFH2 header written ahead of the body. All other sends, and every read,
 * browse, count and drain, use the JMS connection factory, opening a fresh connection per call
 * through Resources.withResources and a session and queue from sessionAndQueue. Most public
 * methods log a failure and rethrow it.
 */
package io.ot.executors.jms

import java.util.Hashtable

import com.ibm.mq.constants.CMQC
import com.ibm.mq.headers.{CCSID, MQRFH2}
import com.ibm.mq.{MQException, MQMessage, MQPutMessageOptions, MQQueueManager}
import com.ibm.msg.client.jms.JmsQueue
import io.ot.api.exception.ActionException
import io.ot.api.model.SimpleMessage
import io.utils.{Functions, Resources}
import javax.jms._
import org.slf4j.LoggerFactory

import scala.util.{Failure, Success, Try}

/**
 * connectionFactory serves every JMS path, while qMgrName and mqht are used only to open the
 * native MQQueueManager for RFH2 sends.
 */
class JMSIBMMQClient(val connectionFactory: ConnectionFactory,
                     val qMgrName:String,
                     val mqht:Hashtable[String, Object]
                    ) {

  lazy val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Returns the message that was put, an MQMessage on the RFH2 path or a JMS Message otherwise. A
   * body that is neither Array[Byte] nor String raises a MatchError inside the Try, which is
   * logged and rethrown like any other failure.
   */
  def sendMessage(msg: SimpleMessage[_], qName: String) = {
    Try {
      if (log.isDebugEnabled) log.debug(s"Trying to send message to $qName " + msg)
      if (msg.isMQRFH2){
        var qMgr:MQQueueManager = null
        var queue:com.ibm.mq.MQQueue = null
        try {
          qMgr = new MQQueueManager(qMgrName, mqht)
          // The queue is opened for output only, and the open fails if the queue manager is
          // quiescing.
          queue = qMgr.accessQueue(qName, CMQC.MQOO_OUTPUT + CMQC.MQOO_FAIL_IF_QUIESCING)

          val sendmsg = new MQMessage()

          val rfh2 = new MQRFH2()
          rfh2.setEncoding(CMQC.MQENC_NATIVE)
          rfh2.setCodedCharSetId(CMQC.MQCCSI_INHERIT)
          // MQ format names are eight characters, hence the padding. CCSID 1208 makes the RFH2
          // name/value folders UTF-8.
          rfh2.setFormat("MQSTR   ")
          rfh2.setFlags(0)
          rfh2.setNameValueCCSID(1208)

          // This default is always overwritten by the match below, which picks jms_bytes or
          // jms_text from the body type.
          rfh2.setFieldValue("mcd", "Msd", "jms_text")
          msg.body match {
            case _:Array[Byte] => rfh2.setFieldValue("mcd", "Msd", "jms_bytes")
            case _:String => rfh2.setFieldValue("mcd", "Msd", "jms_text")
          }
          rfh2.setFieldValue("jms", "Dst", "queue:///" + qName)
          if (log.isDebugEnabled) log.debug(s"Dst=$qName")

          // A header such as "MQRFH2.usr.color" sets field color in folder usr. A key with fewer
          // than three dot-separated parts throws ArrayIndexOutOfBoundsException, and parts after
          // the third are ignored.
          msg.headers.foreach {
            case (h, v) =>
              if (h.startsWith("MQRFH2.")) {
                val a = h.split("\\.")
                rfh2.setFieldValue(a(1), a(2), v)
              }
          }

          // The RFH2 must be written first, because it has to sit at the start of the message data
          // ahead of the body.
          rfh2.write(sendmsg)
          msg.body match {
            case body:Array[Byte] =>
              body.foreach(sendmsg.writeByte(_))
              if (log.isDebugEnabled) log.debug("send body: " + body.toString)
            case body:String =>
              // The text goes out as plain UTF-8, with no length prefix, and the message declares
              // CCSID 1208, which the RFH2's inherited CCSID passes on to the body.
              sendmsg.characterSet = 1208
              sendmsg.writeString(body.toString)
              if (log.isDebugEnabled) log.debug("set body (writeString): " + body.toString)
          }

          // MQMI_NONE and MQCI_NONE leave the ids empty, so the queue manager assigns a new
          // message id. Format MQHRF2 tells readers that the data begins with an RFH2 header.
          sendmsg.messageId = CMQC.MQMI_NONE
          sendmsg.correlationId = CMQC.MQCI_NONE
          sendmsg.messageType = CMQC.MQMT_DATAGRAM
          sendmsg.format = "MQHRF2  "

          queue.put(sendmsg, new MQPutMessageOptions)
          if (log.isDebugEnabled) log.info("Message successfully sent")

          sendmsg
        } finally {
          // The queue is closed before the queue manager disconnects. Close errors are only
          // logged, so they never replace an exception thrown by the put.
          try {
            if (queue != null) queue.close()
          } catch {case  e:MQException => log.error("close queue " + qName, e)}
          try {
            if (qMgr != null) qMgr.disconnect()
          } catch {case  e:MQException => log.error("disconnect " + qMgrName, e)}
        }
      } else {
        Resources.withResources(connectionFactory.createConnection) { connection =>
          connection.start()
          val (session, queue) = sessionAndQueue(connection, qName)

          val queueSender = session.createProducer(queue)
          // This enables writing MQMD fields from JMS_IBM_MQMD_* properties, which the
          // MQMDReplyToQ and MQMDReplyToQMgr headers set through reservedWords.
          queue.asInstanceOf[JmsQueue].setBooleanProperty("mdWriteEnabled", true)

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

          // JMS send stamps the producer's delivery mode onto the message, so setting
          // JMSDeliveryMode only on the message would be overwritten. The header is therefore
          // applied to the producer too.
          msg.headersGet("JMSDeliveryMode").foreach{ dm =>
            queueSender.setDeliveryMode(dm.toInt)
          }
          queueSender.send(jmsMessage)
          if (log.isDebugEnabled) log.info(s"Message $jmsMessage successfully sent")

          jmsMessage
        }
      }
    } match {
      case Success(x) =>
        log.debug("Message successfully sent to " + qName)
        x
      case Failure(e) =>
        log.error("", e)
        throw e
    }
  }

  /**
   * Splits headers into reserved ones, applied through their setters in reservedWords, and the
   * rest, sent as string properties. An unreserved header with a null key or value matches no case
   * and raises a MatchError.
   */
  private def setMsgHeaders(msg: SimpleMessage[_], jmsMessage: Message) = {
    // reservedWords is a def, so the map is rebuilt on each call.
    val (reservedKV, unReservedKV) = msg.headers.partition(kv => reservedWords.keys.exists(_ == kv._1))
    reservedKV.foreach{case (k, v) =>
      reservedWords(k)(String.valueOf(v), jmsMessage)
      if (log.isDebugEnabled) log.debug(s"set reserved $k = $v")
    }
    unReservedKV.foreach{
      case (k,v) if k!=null && v!=null =>
        jmsMessage.setStringProperty(k,v)
        if (log.isDebugEnabled) log.debug(s"set unreserved $k = $v")
    }
  }

  /**
   * receive waits up to timeout milliseconds, and a timeout of 0 waits indefinitely. A null result
   * becomes an ActionException, so the method returns Some or throws and never returns None.
   */
  def readMessage(qName:String, timeout:Long, selector:String = ""): Option[Message] = {
    Try {
      if (log.isDebugEnabled) log.debug(s"Trying to read from $qName(timeout: $timeout ms) with selector: $selector")
      Resources.withResources(connectionFactory.createConnection){ connection =>
        connection.start()
        val (session, queue) = sessionAndQueue(connection, qName)

        val queueReader = session.createConsumer(queue,
          selector)
        Option(queueReader.receive(timeout)) getOrElse (throw ActionException("No message was read from " + qName))
      }
    } match {
      case Success(x) =>
        if (log.isDebugEnabled) log.info("Message successfully read from " + qName + "\nMessage is " + x )
        x match {
          case msg:TextMessage => log.debug("text is " + msg.getText)
          case msg:BytesMessage =>
            // Reading the body for the log leaves the read position at its end, so a caller
            // reading the returned BytesMessage must reset it first.
            msg.reset()
            val size = msg.getBodyLength
            val bytes = new Array[Byte](size.asInstanceOf[Int])
            msg.readBytes(bytes)
            if (log.isDebugEnabled) log.debug("bytes is " + bytes)
          case jm:MQMessage =>
            if (log.isDebugEnabled) log.debug(s"MQMessage body is ${jm.asInstanceOf[Message].getBody(_: Class[String])}")
          case jm:Message =>
            if (log.isDebugEnabled) log.debug(s"Message body is ${jm.getBody(_: Class[String])}")
        }
        Some(x)
      case Failure(e) =>
        log.error("", e)
        throw e
    }
  }

  /**
   * Follows the same steps as readMessage with an Int timeout and no debug or success logging.
   */
  def readMessageNoLog(qName:String, timeout:Int, selector:String = ""): Option[Message] = {
    Try {
      Resources.withResources(connectionFactory.createConnection){ connection =>
        connection.start()
        val (session, queue) = sessionAndQueue(connection, qName)

        val queueReader = session.createConsumer(queue, selector)
        Option(queueReader.receive(timeout)) getOrElse (throw ActionException("No message was read from " + qName))
      }
    } match {
      case Success(x) =>
        Some(x)
      case Failure(e) =>
        log.error("", e)
        throw e
    }
  }

  /**
   * Consumes and acknowledges messages until one receive waits out the timeout, then returns how
   * many were removed. For example, three queued messages give 3 after one final empty wait. This
   * method has no Try, so failures propagate unlogged, and a timeout of 0 blocks once the queue is
   * empty.
   */
  def cleanQueue(qName:String, timeout:Int, selector:String = ""): Int = {
    var count = 0
    Resources.withResources(connectionFactory.createConnection){ connection =>
      connection.start()
      val (session, queue) = sessionAndQueue(connection, qName)

      val queueReader = session.createConsumer(queue, selector)
      while (queueReader.receive(timeout) != null) {
        count = count + 1
        if (log.isDebugEnabled) log.debug(s"Message read from '$qName''")
        // Logs progress every thousand messages, for example at 1000 and 2000.
        if ((count % 1000) == 0) log.debug(s"$count messages was read from '$qName' so far...")
      }
      count
    }
  }

  /**
   * Looks for the first message that matches both the selector and filter without consuming it.
   * The browse pass is run through Functions.retryTimeout with timeout and 2000.
   */
  def browseMessage(qName:String, selector:String = "", timeout:Long, filter:Message=>Boolean = {_=>true}): Option[Message] = {
    Try {
      if (log.isDebugEnabled) log.debug(s"""Trying to browse from '$qName' with selector: "$selector" and timeout = ${timeout.toString} milliSecs""")
      Resources.withResources(connectionFactory.createConnection){ connection =>
        connection.start()
        val (session, queue) = sessionAndQueue(connection, qName)

        Functions.retryTimeout(timeout, 2000) {
          val queueReader = session.createBrowser(queue, selector)
          val msgEnum = queueReader.getEnumeration
          while (msgEnum.hasMoreElements) {
            // Elements that are not JMS Messages become None, and filter never sees them.
            val curMsg = msgEnum.nextElement() match {
              case m:Message => Some(m)
              case _ => None
            }

            if (curMsg.exists(filter)) {
              log.info("Message found, closing browser")
              queueReader.close()
              // This is a Scala non-local return out of browseMessage itself, so the Success
              // logging below is skipped when a message is found.
              return curMsg
            }
          }
          log.debug("Message not found, closing browser")
          queueReader.close()
          None
        }
      }
    } match {
      case Success(x) =>
        if (x.isDefined && log.isDebugEnabled) log.info("Message successfully browsed from " + qName + "\nMessage is " + x)
        x
      case Failure(e) =>
        log.error("", e)
        throw e
    }
  }

  /**
   * Counts what the browser enumerates, leaving the messages on the queue. An empty queue gives 0.
   */
  def count(qName:String, selector: String = ""): Int = {
    Try {
      if (log.isDebugEnabled) log.debug("Trying to browse from " + qName + " with selector: " + selector + " to count messages")
      Resources.withResources(connectionFactory.createConnection){ connection =>
        val (session, queue) = sessionAndQueue(connection, qName)

          val queueReader = session.createBrowser(queue, selector)
          val msgEnum = queueReader.getEnumeration
          var count = 0
          while (msgEnum.hasMoreElements) {
            count = count + 1
            msgEnum.nextElement
          }
          count
      }
    } match {
      case Success(x) =>
        if (log.isDebugEnabled) log.info("Message count in " + qName + " is " + x)
        x
      case Failure(e) =>
        log.error("", e)
        throw e
    }
  }

  /**
   * The session is non-transacted with AUTO_ACKNOWLEDGE, so a message returned by receive is
   * removed from the queue without an explicit commit.
   */
  private def sessionAndQueue(connection: Connection, qName:String) = {
    val session = connection.createSession (false, Session.AUTO_ACKNOWLEDGE)
    val queue = session.createQueue (qName)
    (session, queue)
  }

  // Header names that are applied through dedicated setters instead of string properties
  private def reservedWords: Map[String, (String, Message) => Unit] = Map(
    "JMSCorrelationID" -> {(value: String, msg: Message) => msg.setJMSCorrelationID(value)},
    "JMSDeliveryMode" -> {(value: String, msg: Message) => msg.setJMSDeliveryMode(value.toInt)},
    "JMSDestination" -> {(_: String, _: Message) => },
    "JMSExpiration" -> {(value: String, msg: Message) => msg.setJMSExpiration(value.toLong)},
    "JMSMessageID" -> {(value: String, msg: Message) => msg.setJMSMessageID(value)},
    "JMSPriority" -> {(value: String, msg: Message) => msg.setJMSPriority(value.toInt)},
    "JMSRedelivered" -> {(value: String, msg: Message) => msg.setJMSRedelivered(value.toBoolean)},
    "JMSTimestamp" -> {(value: String, msg: Message) => msg.setJMSTimestamp(value.toLong)},
    "JMSType" -> {(value: String, msg: Message) => msg.setJMSType(value)},

    "MQMDReplyToQ" -> {(value: String, msg: Message) => msg.setStringProperty("JMS_IBM_MQMD_ReplyToQ", value)},
    "MQMDReplyToQMgr" -> {(value: String, msg: Message) => msg.setStringProperty("JMS_IBM_MQMD_ReplyToQMgr", value)},

    "_encoding" -> {(value: String, msg: Message) =>
      // The string "null" is skipped like a real null. Any other value, for example "UTF-8", is
      // mapped by CCSID.getCCSID to a number (1208 for UTF-8) and set as the message's character
      // set.
      if (value != null && value != "null") {
        val encoding = CCSID.getCCSID(value)
        msg.setIntProperty("JMS_IBM_Character_Set", encoding)
      }}
  )

}

object JMSIBMMQClient {
  /**
   * Builds a client from the factory, the queue manager name and the MQ connection properties,
   * with no other setup.
   */
  def apply(connectionFactory: ConnectionFactory,
            mqManagerName:String,
            mqht:Hashtable[String, Object]
           ): JMSIBMMQClient = {
    new JMSIBMMQClient(connectionFactory, mqManagerName, mqht)
  }
}
