/*
 * Pekko actor that runs IBM JMS requests for a script runner: sending, reading or browsing,
 * clearing a queue and counting messages. OpenConnector records dsName and replies with the
 * connector key. Execute stores the message and template, then run dispatches on the request
 * method. Each operation looks up a JMSIBMClient in Library.jmsIBMClients by the component parsed
 * from the endpoint, calls it, measures time from ExtReq.start and sends a result tuple to
 * scriptRunner, with a ConnectorStat only for named transactions. Throwables from Execute or
 * OpenConnector become TestFailure; the companion builds Props and keys.
 */
package io.ot.executors.jms

import io.ot.api._
import io.ot.api.annotation.ConnectorAnn
import io.ot.api.exception.ActionException
import io.ot.api.model.{ModelParser, SimpleMessage}
import io.ot.executors.helper.{NamePrefix, SelectorType}
import io.ot.{Close, ConnectorStat, Library, Scripter}
import io.utils.{MapExt, XMLUtils}
import io.utils.StrUtils.UberStr
import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.slf4j.LoggerFactory

import scala.concurrent.duration._
import scala.util.{Failure, Success, Try}

/**
 * One instance serves one tester; it replies to scriptRunner, not to the message sender.
 */
class JMSIBMConnector(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean) extends Actor {

  val log = LoggerFactory.getLogger(this.getClass)

  import JMSIBMConnector.getDsName
  /**
   * Fallback timeout in milliseconds, used when the options timeout is zero or negative.
   */
  val defaultTimeout = 60L

  // RequestTemplate - строка запроса после подстановки, но без выполнения функции eval.
  var requestTemplate = ""
  // объект для построения ответа
  var execute: Execute = null

 /**
  * Filled on OpenConnector from the request URL, and returned as the second element of the count
  * and clean replies.
  */
 var dsName = ""
 
 /**
  * Set once Close arrives, just before the actor stops itself.
  */
 var closed = false
  
  def receive: PartialFunction[Any, Unit] = {
    // получение запроса для последующего выполнения
    case msg @ Execute(request, transactionName, template, id) =>
      requestTemplate = template
      // This must be stored before run, because run copies this field into the ExtReq passed to
      // every operation.
      execute = msg
      try {
        // выполнение запроса
        run(request.asInstanceOf[OTJmsIBM], transactionName, id)
      } catch {
        // перехват ошибок выполнения
        case e: Throwable =>
          log.error("run execution error!", e)
          scriptRunner ! Scripter.TestFailure(e)
      }
    // On failure the actor reports TestFailure and then stops itself, so an actor that failed to
    // open is never used.
    case OpenConnector(request, sessions) =>
      if (log.isDebugEnabled()) log.debug(s">>>>JdbcClient $testerNum got OpenConnectors")
      try {
        dsName = getDsName(request.asInstanceOf[OTJmsIBM])
        // The reply carries the connector's key (its prefix and dsName), so the runner can match
        // this actor to requests with the same key.
        scriptRunner ! OpenedConnector(JMSIBMConnector.prefix + dsName, self, JMSIBMConnector.name)
        
        if (log.isDebugEnabled()) log.debug(s">>>>JdbcClient $testerNum send OpenedConnector to $scriptRunner")
      } catch {
        case e: Throwable =>
          log.error("Open error!", e)
          scriptRunner ! Scripter.TestFailure(e)
          self ! PoisonPill
      }
    // Closed is sent before PoisonPill, so the runner hears of the close before the actor stops.
    case Close =>
      closed = true
      scriptRunner ! Scripter.Closed
      self ! PoisonPill
    case x =>
      log.error("JdbcClientConnector got the undefended message " + x)
  }

  def run(request: OTJmsIBM, transactionName: String, id: String): Unit = {
    // With no transaction name the timeout is zero. Otherwise request.timeout is read as
    // milliseconds.
    val timeout = if (transactionName.isEmpty) 0.second else FiniteDuration(request.timeout, "milli")
    // Every elapsed time in the operations is System.nanoTime() minus this start value. It is
    // passed implicitly to count, receive and clean, and explicitly to sendMessage.
    implicit val er: ExtReq = ExtReq(System.nanoTime(), 0, None, transactionName, timeout, request.size, execute, id, request.url)
    request.method match {
        case SendMessage => sendMessage(request, er, request.body)
        case ReceiveMessage => receiveMessage(request)
        case CleanMessage => clean(request)
        case GetMessageCount => getMessageCount(request)
        // The NotImplementedError is caught in receive and reported as TestFailure.
        case _ => throw new NotImplementedError(s"method '${request.method}' is not implemented in JMS connector")
      }
  }
  
  //Cases for run 
  def getMessageCount(request: OTJmsIBM)(implicit er: ExtReq): Unit = {
    // Builds the same selector endpoint as receiveMessage, but it is passed to the client without
    // the jmsibm: prefix.
    val endpoint = (parseSelectorType(request) match {
      case SelectorType.Id => // if JMSMessageID or JMSCorrelationID
        selectorById(request)
      case SelectorType.Sql => // sql statement
        selectorBySql(request)
      case SelectorType.XPath =>
        selectorByXPath(request)
    })
    if (log.isDebugEnabled) log.debug(s"get message count from $endpoint")

    val jmsClient = getJmsClient(endpoint)
    val messageCount = jmsClient.count(endpoint)
    if (log.isDebugEnabled) log.debug(s"message count = $messageCount")
    val time = System.nanoTime() - er.start

    val tout: Long = ModelParser.getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val timeout = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (tout > 0) tout else defaultTimeout, "milli")
    timeout.toNanos

        // Statistics are attached only when the transaction has a name; otherwise the reply
        // carries None.
        val cs: Option[ConnectorStat] =
          if (!er.transactionName.isEmpty)
            Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, ""))
          else None

        // The reply is one map whose count is a string, plus dsName and the optional statistics.
        val message = (List(Map("msgCount" -> messageCount.toString)), this.dsName, cs)
        scriptRunner ! message
        if (log.isDebugEnabled) log.debug(s">>>>JdbcClient $testerNum send $message \nto $scriptRunner")
  }
  // Clears the raw request.endpoint with no selector applied. cleanedCount goes into the map
  // exactly as the client returns it.
  def clean(request: OTJmsIBM)(implicit er: ExtReq): Unit = {
    val endpoint = request.endpoint
    if (log.isDebugEnabled) log.debug(s"clean all from $endpoint")
      val jmsClient = getJmsClient(endpoint)

      val cleanedCount = jmsClient.clean(endpoint)

      val time = System.nanoTime() - er.start

      val tout: Long = ModelParser.getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
      val timeout = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (tout > 0) tout else defaultTimeout, "milli")

      val cs: Option[ConnectorStat] =
        if (!er.transactionName.isEmpty)
          Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, ""))
        else None

      val message = (List(Map("cleanedCount" -> cleanedCount)), this.dsName, cs)
      scriptRunner ! message
  }
  
  // Takes the text before any '?' and splits it on ':'. For example, "jmsibm:QM1:queue:Q1?x" has
  // four parts and gives "QM1", while "QM1:queue:Q1" has three parts and also gives "QM1". Any
  // other part count gives an empty string.
  def getComponent(endpoint: String): String = {

    endpoint.split('?').head.split(':') match {
      case s if s.length == 4 => s(1)
      case s if s.length == 3 => s(0)
      case _ => ""
    }
  }
  
  // The throw is the by-name default of getOrElse, so it runs only when no client is registered
  // for the component.
  def getJmsClient(endpoint: String): JMSIBMClient = {
        val component = getComponent(endpoint)
        Library.jmsIBMClients.getOrElse(component, 
        throw ActionException(s"JMS client for $component not found"))
  }
  
  // Adds the jmsibm: prefix to the endpoint and sends the prepared message. The reply pairs the
  // client's result with the original request.
  def sendMessage(request: OTJmsIBM, er: ExtReq, body: String): Unit = {
    val exchange = prepareMessage(request, body)
    val endpoint = "jmsibm:" + request.endpoint
    val jmsClient = getJmsClient(endpoint)
    val result =  jmsClient.send(endpoint, exchange)
    
    
      val time = System.nanoTime() - er.start
      val _timeout: Long = ModelParser.getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
      val timeout = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (_timeout > 0) _timeout else defaultTimeout, "milli")

      val cs: Option[ConnectorStat] =
        if (!er.transactionName.isEmpty)
          Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, ""))
        else None
      val sm = (result, request, cs)
      scriptRunner ! sm
    
  }
  
  // Resolves the selector into an endpoint query, then reads with retries.
  def receiveMessage(request: OTJmsIBM)(implicit er: ExtReq): Unit = {
    val endpoint = (parseSelectorType(request) match {
      case SelectorType.Id => // if JMSMessageID or JMSCorrelationID
        selectorById(request)
      case SelectorType.Sql => // sql statement
        selectorBySql(request)
      case SelectorType.XPath =>
        selectorByXPath(request)
    })
    readMessageFromEndpoint(request, endpoint)
  }
  
  // Example: selector "msgid=msgid" with message ID 42 gives "Q1?selector=JMSMessageID='42'".
  def selectorById(request: OTJmsIBM): String = {
    val endpoint = request.endpoint
    val selector = getSelector(request)
    s"$endpoint?$selector"
  }

  def selectorBySql(request: OTJmsIBM): String = {
    val endpoint = request.endpoint
    val selector = getSelector(request)
    // getSelector passes an unknown selector through as "selector=<raw>", so this cuts everything
    // up to and including the first Sql marker. The marker followed by X yields X.
    val sqlSelector = selector.substring(selector.indexOf(s"${SelectorType.Sql}") + s"${SelectorType.Sql}".length)
    s"$endpoint?selector=$sqlSelector"
  }

  // Browses the queue with a predicate, then turns the matching message into a selector on its
  // JMSMessageID.
  def selectorByXPath(request: OTJmsIBM): String = {
    val endpoint = request.endpoint
    val timeout: Long = ModelParser.getDuration(MapExt.got[Any](request.options, "timeout"), "0 ms").asInstanceOf[Long]
    val selector = getSelector(request)
    // Keeps only the XPath text after the first XPath marker in the selector.
    val xpath = selector.substring(selector.indexOf(s"${SelectorType.XPath}") + s"${SelectorType.XPath}".length)
    if (log.isDebugEnabled) log.debug(s"browse messages from $endpoint with XPath selector='$xpath'")
    var JMSMessageID: String = null
    
    val jmsClient = getJmsClient(endpoint)
        val filteredMsg = jmsClient.browse(endpoint, timeout, msg => {

          // The predicate handles only text and bytes bodies. Bytes are decoded with
          // request.encoding before evaluating the XPath.
          val body: String = msg match {
            case m: javax.jms.TextMessage =>
              m.getText
            case m: javax.jms.BytesMessage =>
              val bytes = new Array[Byte](m.getBodyLength.toInt)
              m.readBytes(bytes)
              new String(bytes, request.encoding)
          }

          // The XPath result must be the text true or false; toBoolean throws on anything else,
          // and the error reaches receive.
          XMLUtils.evaluateXPath(body, xpath).toBoolean
        })
        // Expects the matched message to carry a JMSMessageID header.
        JMSMessageID = filteredMsg.headersGet(SelectorType.messId.toString).get
    s"$endpoint?selector=JMSMessageID='$JMSMessageID'"
  }

  def getSelector(request: OTJmsIBM): String = {

    // These are lazy, so an ID is read from the request only if the chosen shorthand uses it.
    lazy val jmsMessageID = request.getJMSMessageID
    lazy val jmsCorrelationID = request.getJMSCorrelationID

    val selector = request.getSelector
    if (log.isDebugEnabled) log.debug (s">>> selector $selector: "+ request)
    
    val jmsSelector = selector match {
      // "first" gives an empty selector, so the query ends up as "selector=".
      case "first" =>
        ""
      case "corrid=msgid" =>
        s"JMSCorrelationID='$jmsMessageID'"
      case "msgid=corrid" =>
        s"JMSMessageID='$jmsCorrelationID'"
      case "corrid=corrid" =>
        s"JMSCorrelationID='$jmsCorrelationID'"
      case "msgid=msgid" =>
        s"JMSMessageID='$jmsMessageID'"
      // Any other text, including Sql or XPath forms, is passed on unchanged.
      case other => other
    }

    if (log.isDebugEnabled) log.debug (s">>> jmsibm selector ${jmsSelector.sqt}")

    s"selector=$jmsSelector"
  }

  def parseSelectorType(request: OTJmsIBM) = {
    val selector = request.getSelector
    // Regex matches in Scala must cover the whole string, so the selector must start with the
    // marker. XPath is tested before Sql.
    val xpathPattern = s"(${SelectorType.XPath})(.*)".r
    val sqlPattern = s"(${SelectorType.Sql})(.*)".r

      selector match {
        case xpathPattern(x,y) => {
          if (log.isDebugEnabled) log.debug(s"$x $y SelectorType.XPath");
          SelectorType.XPath
        }
        case sqlPattern(x,y) =>{
          if (log.isDebugEnabled) log.debug(s"$x $y SelectorType.XPath");
          SelectorType.Sql
        }
        case _ => {
          if (log.isDebugEnabled) log.debug(s"selector=$selector  SelectorType.Id");
          SelectorType.Id
        }
      }
  }

  def prepareMessage(request: OTJmsIBM, body: String): SimpleMessage[_] = {

    // Null headers count as empty.
    val headers = if (request.headers == null) Map[String, String]() else request.headers.toMap

    val withCorrId =
      // The hex correlation ID is added under the corrId key only when it is non-empty, replacing
      // a header of the same name.
      if (request.hexCorrId != null && request.hexCorrId.nonEmpty)
        headers ++ Some(SelectorType.corrId.toString -> request.hexCorrId)
      else
        headers

    // The encoding travels as the "_encoding" header when it is set.
    val withEncoding = if (request.encoding != null && request.encoding.nonEmpty) withCorrId ++ Some("_encoding" -> request.encoding) else withCorrId

    SimpleMessage(body, withEncoding)
  }

  private def readMessageFromEndpoint(request: OTJmsIBM, endp: String)(implicit er: ExtReq): Unit = {
    val endpoint = "jmsibm:"+endp
    // Options timeout in milliseconds, "0 ms" when absent. It is used for both read and browse.
    val timeout: Long =  ModelParser.getDuration(MapExt.got[Any](request.options, "timeout"),"0 ms").asInstanceOf[Long]

    val jmsClient = getJmsClient(endpoint)
    val result = readMessageWithRetries(request, jmsClient, endpoint, timeout, request.retries)

    val time = System.nanoTime() - er.start
    val _timeout = if (er.transactionName.isEmpty) 0.second else FiniteDuration(if (timeout > 0) timeout else defaultTimeout, "milli")

    val cs: Option[ConnectorStat] =
      if (!er.transactionName.isEmpty)
        Some(ConnectorStat(time, er.size, 10, er.transactionName, false, "", er.id, er.url, er.start, ""))
      else None

    val sm = (result, request, cs)
    scriptRunner ! sm

  }

  // Each failure uses up one retry. With retries 2 the code makes two attempts and then throws
  // ActionException. With retries 0 or less it throws without trying.
  @scala.annotation.tailrec
  private def readMessageWithRetries(request: OTJmsIBM, jmsClient: JMSIBMClient, endpoint: String, timeout: Long, retries: Int): SimpleMessage[_] = {
    if (retries > 0) {

      // The recursive call sits outside Try, in the match on its result, which keeps it in tail
      // position for @tailrec.
      Try {
        if (request.browse) {
          jmsClient.browse(endpoint, timeout)
        } else {
          jmsClient.read(endpoint, timeout)
        }
      } match {
        case Success(message) => message
        case Failure(err) => {
          val nextRetries = retries - 1
          log.error(s"Ошибка чтения, осталось попыток $nextRetries", err)
          readMessageWithRetries(request, jmsClient, endpoint, timeout, nextRetries)
        }
      }

    } else {
      throw ActionException("No message received")
    }
  }
  
  // Context for one request. run always sets expectedCode to 0 and holder to None.
  case class ExtReq(start: Long,
                    expectedCode: Int,
                    holder: Option[String],
                    transactionName: String,
                    timeout: FiniteDuration,
                    size: Int,
                    execute: Execute,
                    id: String,
                    url: String
                    )

}

/**
 * The annotation name matches name below.
 */
@ConnectorAnn(name = "jmsibm")
object JMSIBMConnector extends Connector with NamePrefix {
  lazy val log = LoggerFactory.getLogger(getClass)
  val name: String = "jmsibm"

  /**
   * Actors run on the blocking IO dispatcher, since client reads and browses wait up to their
   * timeout.
   */
  def executorProps(testerNum: Int, scriptRunner: ActorRef, statTemplate: Boolean): Props = Props(
    new JMSIBMConnector(testerNum, scriptRunner, statTemplate)
  ).withDispatcher("pekko.actor.default-blocking-io-dispatcher")

  // Prefixed, so a jms: request on the same component and queue keeps its own connector.
  def key(request: OTRequest, idStep: Int): String = prefix + getDsName(request.asInstanceOf[OTJmsIBM])
  
  /**
   * After stripPrefix, drops any query after '?'. For example, "QM1:queue:Q1?x=1" becomes
   * "QM1:queue:Q1".
   */
  def getDsName(request: OTJmsIBM): String = {
    val endp = stripPrefix(request.url)
    if (!endp.contains("?")) endp else endp.split('?').head
  } 
}
