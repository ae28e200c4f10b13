/*
 * Runs JMS operations for test scripts as a Pekko actor, with a companion object that builds its
 * Props and derives the routing key from the request URL. The script runner first sends
 * OpenConnector, and the actor replies with OpenedConnector carrying that key, which is also kept
 * as dsName. Each Execute message is then dispatched on its method to send, receive, clean or
 * count. Each of these picks a JMSClient from the shared jmsClients map by the component part of
 * the endpoint. Receive and count first turn the request's selector into an endpoint query, either
 * a plain id or SQL selector, or an XPath filter resolved by browsing to one JMSMessageID. Every
 * operation replies to the script runner with a tuple whose last element is a ConnectorStat only
 * when a transaction name is set.
 */
package io.ot.executors.jms

import io.ot.Library.jmsClients
import io.ot.api.annotation.ConnectorAnn
import io.ot.api.model.ModelParser.getDuration
import io.ot.api.model.SimpleMessage
import io.ot.api.{Connector, _}
import io.ot.executors.helper.SelectorType.SelectorType
import io.ot.executors.helper.{NamePrefix, SelectorType}
import io.ot.executors.jms.JMSConnector.getDsName
import io.ot.{Close, ConnectorStat, Scripter}
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import io.utils.{MapExt, XMLUtils}
import org.slf4j.LoggerFactory

import javax.jms.{BytesMessage, Message, TextMessage}
import scala.concurrent.duration.{FiniteDuration, _}
import scala.language.postfixOps
import scala.util.{Failure, Success, Try}

@ConnectorAnn(name = "jms")
object JMSConnector extends Connector with NamePrefix {
  lazy val log = LoggerFactory.getLogger(this.getClass)

  val name = "jms"

  /**
   * The blocking-IO dispatcher is used because JMS client calls block the actor's thread for as
   * long as their timeouts and retries last.
   */
  override def executorProps(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean): Props =
    Props(
      new JMSConnector(testerNum, scriptRunner, statTemplate)
    ).withDispatcher("pekko.actor.default-blocking-io-dispatcher")

  /**
   * The cast throws ClassCastException for any request that is not an OTJms.
   */
  override def key(request: OTRequest, idStep: Int): String = getDsName(request.asInstanceOf[OTJms])

  /**
   * Returns the stripped URL up to its first '?', so "a:b:q?x=1" gives "a:b:q", and a URL without
   * '?' comes back whole.
   */
  def getDsName(request: OTJms): String = {
    val endpoint = stripPrefix(request.url)
    if (!endpoint.contains("?"))
      endpoint
    else {
      endpoint.split('?').head
    }
  }
}

/**
 * dsName is set only by OpenConnector, so an Execute handled before it replies with an empty
 * dsName from clean and count.
 */
class JMSConnector(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean) extends Actor {
  val log = LoggerFactory.getLogger(getClass)
  val defaultTimeout = 60L
  var requestTemplate = ""
  var execute: Execute = null
  var dsName = ""
  var closed = false

  def receive: Receive = {
    // execute must be stored before run, because run copies it into the ExtReq. Any Throwable,
    // including an unknown method or a missing client, becomes a TestFailure and the actor stays
    // alive.
    case e@Execute(request, transactionName, requestTemplate, id) =>
      this.requestTemplate = requestTemplate
      execute = e
      try
        run(request.asInstanceOf[OTJms], transactionName, id)
      catch {
        case e: Throwable =>
          log.error("run request " + request + " error!", e)
          scriptRunner ! Scripter.TestFailure(e)
      }

    // If opening fails, the actor reports the failure and then stops itself.
    case OpenConnector(req, _) =>
      if (log.isDebugEnabled) log.debug(">>>>JdbcClient " + testerNum + " got OpenConnectors")
      try {
        val request = req.asInstanceOf[OTJms]
        dsName = getDsName(request)
        scriptRunner ! OpenedConnector(dsName, self, JMSConnector.name)
        if (log.isDebugEnabled) log.debug(">>>>jms " + testerNum + " send OpenedConnector to " + scriptRunner)
      } catch {
        case e: Throwable =>
          log.error("Open error!", e)
          scriptRunner ! Scripter.TestFailure(e)
          self ! PoisonPill
      }

    // Replies Closed before queuing PoisonPill, so the runner hears back before the actor stops.
    case Close =>
      closed = true
      scriptRunner ! Scripter.Closed
      self ! PoisonPill

    case mess => log.warn(">>>>jms got the undefended message " + mess)
  }

  def run(request: OTJms, transactionName: String, id: String) = {
    val tout = request.timeout
    // Without a transaction name the timeout is zero. Otherwise request.timeout is read as
    // milliseconds.
    val timeout = if (transactionName.isEmpty) 0 second else FiniteDuration(tout, "milli")
    // The start time is taken here, so the elapsed time in each ConnectorStat includes selector
    // resolution, browsing and every retry.
    val er = ExtReq(System.nanoTime(), 0, None, transactionName, timeout, request.size, execute, id, request.url)

    request.method match {
      case SendMessage => sendMessage(request, er, request.body)
      case ReceiveMessage => receiveMessage(request, er)
      case CleanMessage => clean(request, er)
      case GetMessageCount => getMessageCount(request, er)
      case x => throw new NotImplementedError(s"method '$x' is not implemented in JMS connector")
    }
  }

  /**
   * Unlike send and receive, no "jms:" prefix is added here, so getComponent sees the endpoint as
   * it is. The count is sent back as a string under "msgCount", together with dsName.
   */
  def getMessageCount(request: OTJms, er: ExtReq) = {
    val endpoint = parseSelectorType(request) match {
      case SelectorType.Id => selectorById(request)
      case SelectorType.Sql => selectorBySql(request)
      case SelectorType.XPath => selectorByXPath(request)
    }
    if (log.isDebugEnabled) log.debug(s"get message count from $endpoint")

    val jmsClient = getJmsClient(endpoint)
    val messageCount = jmsClient.count(endpoint)
    if (log.isDebugEnabled) log.debug(s"message count = $messageCount")

    val time = System.nanoTime - er.start
    // An absent timeout option parses as "0 ms". With a transaction name, a value of zero or less
    // falls back to defaultTimeout, giving FiniteDuration(60, "milli").
    val tout: Long = getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val timeout: FiniteDuration = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (tout > 0) tout else defaultTimeout, "milli")
    val maxTime: Long = timeout.toNanos
    val cs = if (!er.transactionName.isEmpty) Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, "")) else None
    val message = (List(Map("msgCount" -> messageCount.toString)), dsName, cs)
    scriptRunner ! message
  }

  /**
   * Cleans request.endpoint as given, with no selector. The count is returned under "cleanedCount"
   * as the client returned it, not converted to a string.
   */
  def clean(request: OTJms, er: ExtReq) = {
    val endpoint = request.endpoint
    if (log.isDebugEnabled) log.debug(s"clean all from $endpoint")

    val jmsClient = getJmsClient(endpoint)
    val cleanedCount = jmsClient.clean(endpoint)

    val time = System.nanoTime - er.start
    val tout: Long = getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val timeout: FiniteDuration = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (tout > 0) tout else defaultTimeout, "milli")
    val maxTime: Long = timeout.toNanos
    val cs = if (!er.transactionName.isEmpty) Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, "")) else None
    val message = (List(Map("cleanedCount" -> cleanedCount)), dsName, cs)
    scriptRunner ! message
  }

  /**
   * вернуть имя компоненты в URI
   * для стандартных (активемк рэббит) - первая часть
   * для нестандартных - вторая
   *
   * @param endpoint
   * @return
   */
  def getComponent(endpoint: String) = {
    // Only the part before '?' is split on ':'. For example, "jms:comp:queue:q" has 4 parts and
    // gives "comp", while "comp:queue:q" has 3 parts and also gives "comp". Any other count gives
    // "".
    val endpParts = endpoint.split('?').head.split(':')
    endpParts.length match {
      case 4 => endpParts(1)
      case 3 => endpParts(0)
      case _ => ""
    }
  }

  /**
   * A missing component throws ActionException, which receive turns into a TestFailure.
   */
  def getJmsClient(endpoint: String): JMSClient = {
    val component = getComponent(endpoint)
    jmsClients.getOrElse(component, {
      log.debug(s"JMS client for $component not found")
      throw io.ot.api.exception.ActionException(s"JMS client for $component not found")
    })
  }

  def sendMessage(request: OTJms, er: ExtReq, body: String) = {
    val exchange = prepareMessage(request, body)
    // The "jms:" prefix makes a three-part endpoint four parts long, so the component is then read
    // from the second part.
    val endpoint = "jms:" + request.endpoint

    val jmsClient = getJmsClient(endpoint)
    // This reply carries the request itself, where clean and count carry dsName.
    val result = jmsClient.send(endpoint, exchange)

    val time = System.nanoTime - er.start
    val tout: Long = getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val timeout: FiniteDuration = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (tout > 0) tout else defaultTimeout, "milli")
    val maxTime: Long = timeout.toNanos
    val cs = if (!er.transactionName.isEmpty) Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, "")) else None
    val sm = (result, request, cs)
    scriptRunner ! sm
  }

  def receiveMessage(request: OTJms, er: ExtReq) = {
    val endpoint = parseSelectorType(request) match {
      case SelectorType.Id => selectorById(request)
      case SelectorType.Sql => selectorBySql(request)
      case SelectorType.XPath => selectorByXPath(request)
    }

    def readMessageFromEndpoint(request: OTJms, er: ExtReq, endp: String) = {
      val endpoint = "jms:" + endp
      val timeout: Long = getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
      val jmsClient = getJmsClient(endpoint)

      @scala.annotation.tailrec
      def receiveWithRetries(endpoint: String, retries: Integer): SimpleMessage[_] = {
        if (retries > 0) {
          Try {
            // request.browse decides between the client's browse and read calls for each attempt.
            if (request.browse)
              jmsClient.browse(endpoint, timeout)
            else
              jmsClient.read(endpoint, timeout)
          } match {
            case Success(message) =>
              message
            case Failure(exception) =>
              val nextRetries = retries - 1
              log.error(s"Ошибка чтения, осталось попыток $nextRetries", exception)
              receiveWithRetries(endpoint, retries - 1)
          }
        } else {
          throw io.ot.api.exception.ActionException("No message received")
        }
      }

      val result: SimpleMessage[_] = receiveWithRetries(endpoint, request.retries)

      val time = System.nanoTime - er.start
      val _timeout: FiniteDuration = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (timeout > 0) timeout else defaultTimeout, "milli")
      val cs = if (!er.transactionName.isEmpty) Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, "")) else None
      val sm = (result, request, cs)

      scriptRunner ! sm
    }

    readMessageFromEndpoint(request, er, endpoint)
  }

  /**
   * Appends the "selector=..." query, so "q" with "msgid=msgid" gives
   * "q?selector=JMSMessageID='<id>'". The "first" keyword gives "q?selector=".
   */
  def selectorById(request: OTJms) = {
    val endpoint = request.endpoint
    val selector = getSelector(request)
    endpoint + "?" + selector
  }

  /**
   * забираем из атрибута селектор и собираем ендпоинт для чтения из очереди
   *
   * @param request
   * @return
   */
  def selectorBySql(request: OTJms) = {
    val endpoint = request.endpoint
    val selector = getSelector(request)

    // Cuts off everything up to and including the first occurrence of the Sql type name, keeping
    // any leading space in what follows. parseSelectorType has already confirmed that the raw
    // selector starts with that name.
    val sqlSelector = selector.substring(selector.indexOf(SelectorType.Sql.toString) + SelectorType.Sql.toString.length)

    endpoint + "?selector=" + sqlSelector
  }

  /**
   * Для получения завитой очереди по XPath теперь необходимо использовать кроме selector еще и атрибут option
   * например:
   *
   * selector = "XPath /request/to-date='${info.toDate}' and /request/code
  \='${infoType}'"
   * option.timeout = 40000 </p>
   * @return
   */
  def selectorByXPath(request: OTJms) = {
    val endpoint = request.endpoint
    val timeout: Long = getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val selector = getSelector(request)
    val xpath = selector.substring(selector.indexOf(SelectorType.XPath.toString) + SelectorType.XPath.toString.length)
    if (log.isDebugEnabled) log.debug(s"browse messages from $endpoint with XPath selector='$xpath'")

    // Decodes text bodies directly and byte bodies with request.encoding. Other message types
    // throw MatchError. An XPath result other than "true" or "false" makes toBoolean throw.
    def applyXPathSelectors(msg: Message) = {
      val body = msg match {
        case m: TextMessage => m.getText
        case m: BytesMessage =>
          val bytes = Array.ofDim[Byte](m.getBodyLength.toInt)
          m.readBytes(bytes)
          new String(bytes, request.encoding)
      }
      XMLUtils.evaluateXPath(body, xpath).toBoolean
    }

    val jmsClient = getJmsClient(endpoint)
    // Browses with the XPath predicate and then rewrites the endpoint to select exactly that
    // message by JMSMessageID. The .get throws if the returned message lacks that header.
    val filteredMsg = jmsClient.browse(endpoint, timeout, applyXPathSelectors)
    val JMSMessageID = filteredMsg.headersGet(SelectorType.messId.toString).get

    endpoint + s"?selector=JMSMessageID='$JMSMessageID'"
  }

  /**
   * Получение селектора из запроса
   *
   * @param request
   * @return
   */
  def getSelector(request: OTJms) = {
    // These are lazy, so the request's id getters run only when a keyword below needs one of them.
    lazy val jmsMessageID: String = request.getJMSMessageID
    lazy val jmsCorrelationID: String = request.getJMSCorrelationID

    val selector = request.getSelector
    if (log.isDebugEnabled) log.debug(s">>> selector $selector: $request")
    // Keywords map to standard JMS selectors, so "corrid=msgid" gives "JMSCorrelationID='<message
    // id>'". Any other text passes through unchanged, which keeps SQL and XPath selectors intact
    // for their parsers.
    val jmsSelector = selector match {
      case "first" => ""
      case "corrid=msgid" => "JMSCorrelationID='" + jmsMessageID + "'"
      case "msgid=corrid" => "JMSMessageID='" + jmsCorrelationID + "'"
      case "corrid=corrid" => "JMSCorrelationID='" + jmsCorrelationID + "'"
      case "msgid=msgid" => "JMSMessageID='" + jmsMessageID + "'"
      case _ => selector
    }
    if (log.isDebugEnabled) log.debug(s">>> jms selector $jmsSelector")
    "selector=" + jmsSelector
  }

  def parseSelectorType(request: OTJms): SelectorType = {
    val selector = request.getSelector
    val xpathStr = SelectorType.XPath.toString
    // Scala's regex extractor must match the whole string, and '.' does not match line breaks. The
    // type name must therefore open the selector, and a selector spanning several lines falls
    // through to Id. XPath is tested before Sql.
    val xpathPattern = ("(" + xpathStr + ")(.*)").r
    val sqlStr = SelectorType.Sql.toString
    val sqlPattern = ("(" + sqlStr + ")(.*)").r

    selector match {
      case xpathPattern(x, y) =>
        if (log.isDebugEnabled) log.debug(x + " " + y + " SelectorType.XPath")
        return SelectorType.XPath
      case sqlPattern(x, y) =>
        if (log.isDebugEnabled) log.debug(x + " " + y + " SelectorType.XPath")
        return SelectorType.Sql
      case _ =>
        if (log.isDebugEnabled) log.debug(s"selector=" + selector + "  SelectorType.Id")
        return SelectorType.Id
    }
  }

  /**
   * Сборка jms сообщения для отправки в очередь
   *
   * @param request
   * @param body
   * @return jms сообщение
   */
  def prepareMessage(request: OTJms, body: String): SimpleMessage[_] = {

    // Copies the request headers, or starts from an empty map when they are null. A non-empty
    // hexCorrId is added under the corrId header name and a non-empty encoding under "_encoding",
    // replacing any existing entry with the same key.
    var headers: Map[String, String] = if (request.headers != null) request.headers.toMap else Map.empty[String, String]
    if (request.hexCorrId != null && request.hexCorrId.nonEmpty) {
      headers ++= Some(SelectorType.corrId.toString -> request.hexCorrId)
    }
    if (request.encoding != null && request.encoding.nonEmpty) {
      headers ++= Some("_encoding" -> request.encoding)
    }
    SimpleMessage(body, headers)
  }

  /**
   * The shown code always builds this with expectedCode 0 and holder None. start is a
   * System.nanoTime reading that the operations subtract from to get elapsed time.
   */
  case class ExtReq(start: Long, expectedCode: Int, holder: Option[String], transactionName: String,
                    timeout: FiniteDuration, size: Int, execute: Execute, id: String, url: String)
}
