/*
 * Runs one virtual user's script as an actor in three states: INIT runs init steps on one
 * short-lived connector, OPEN runs load steps while creating and caching connector actors by key,
 * and RUN reuses the cached ones. Each step's request goes out through async, each reply is
 * written into the test context, and gotResult moves to the next step. At a transaction boundary
 * or the end of the load steps, delay may schedule FinishTransaction to hold the pacing, and
 * tryEndIteration then reports statistics to the client and tester. Shutdown closes the local data
 * worker, then every cached connector, then tells the tester Closed and stops the actor.
 */
package io.ot

import api._
import api.exception.ActionException
import api.model._
import executors.helper.SelectorType
import executors.{JdbcConnector, KafkaConnector}
import io.ot.Client.ClientCommand
import io.utils.{LogColors, MapExt, StrUtils, Util}
import io.utils.StrUtils.UberStr
import org.apache.pekko
import pekko.actor.{Actor, ActorRef, ActorSystem, PoisonPill}
import pekko.actor.typed.Behavior
import pekko.actor.typed.scaladsl.Behaviors
import pekko.actor.typed.scaladsl.adapter.ClassicActorContextOps
import pekko.event.{Logging, LoggingAdapter}

import java.time.LocalDateTime
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure, Success, Try}

object Scripter {
  /**
   * Reply from a connector after it was sent Close; receive tells apart a websocket close, a
   * shutdown close and an init connector close.
   */
  case object Closed
  /** Self-message at the end of a load step's think time. */
  case object ThinkTimeEnd
  /**
   * The constructor throws and catches an ActionException wrapping the given throwable, so ex ends
   * up as that wrapper with the original as its cause; receive walks getCause to the root to
   * record a readable message.
   */
  case class TestFailure(var ex:Throwable){
    try{
      throw ActionException(s"TestFailure", ex)
    }catch {
      case e=>
      ex = e
    }
  }

  /**
   * Context variable name under which a cookie value is kept, e.g. "SID" gives "cookieSID"; async
   * reads these names when it rebuilds a Cookie header.
   */
  def cookieName(name:String) = {
    s"cookie$name"
  }
}

class Scripter(val testerNum: Int,
               script: Script,
               tester: ActorRef,
               node: org.apache.pekko.actor.typed.ActorRef[TestersNode.NodeCommand],
               statTemplate: Boolean,
               val rps:Double,
               val client:org.apache.pekko.actor.typed.ActorRef[ClientCommand],
               pacingReserve:Double,
               val dataProxies:Map[String, org.apache.pekko.actor.typed.ActorRef[DataSourceService.Command]],
               val statRequests:Boolean,
               val kShareData:Int,
               val stopIfError:Boolean,
               val considerOpening:Boolean
              ) extends Actor {
  val log: LoggingAdapter = Logging(context.system, this)
  import Library._
  import Scripter._
  import context.dispatcher
  // Hands the script's helper this runner and its actor context before any step runs.
  script.__h.scriptRunner = this
  script.__h.context = context
  /**
   * Pacing in nanoseconds per iteration, e.g. rps 2 gives 500,000,000 ns; rps 0 gives 0, which
   * turns pacing off throughout.
   */
  val pacing: Long = if(rps != 0)(1000000000/rps).toLong else 0L
  if(rps != 0) {
    // Rates below 1 rps are logged per hour, e.g. 0.5 rps becomes "1800.00 rph".
    val srps = if (rps < 1) {
      val rph = rps * 3600
      f"$rph%.2f rph"
    } else
      f"$rps%.2f rps"
    val msp = pacing/1e6
    // A pacing above 60000 ms is shown in minutes, e.g. 120000 ms becomes "2.00 minutes".
    val spacing = if(msp > 60000 )f"${msp/60000}%.2f minutes" else f"$msp%.2f ms"
    log.warning(f"Script created $id '${script.name}' $srps, pacing $spacing")
  }
  /**
   * Index of the current transaction within a RUN iteration, into randDelay and
   * maxTransactionDuration; it grows only while randDelay is non-empty and is reset at each start.
   */
  private var trIndx = 0
  /**
   * Number of transactions seen in the previous iteration, over which _randDelay splits the pacing
   * budget; it starts at 1 before any iteration is counted.
   */
  private var maxIndx = 1
  /**
   * Per-transaction delays in nanoseconds for the current iteration, rebuilt at each
   * OpenConnectors or RunScript.
   */
  private var randDelay:Array[Long] = null
  /**
   * Longest duration seen for each transaction index; zeroTransactionDuration holds one zero per
   * index for when no pacing budget is left.
   */
  private val maxTransactionDuration: ArrayBuffer[Long] = ArrayBuffer[Long]()
  private val zeroTransactionDuration: ArrayBuffer[Long] = ArrayBuffer[Long]()
  private var probe = false
  /**
   * Running sum of (iteration duration minus pacing) over RUN iterations; _randDelay subtracts it
   * from the next budget, so an overrun shortens later delays.
   */
  private var discrepancy: Long = 0
  /**
   * Totals used only to log the mean duration and rate when debug logging is on.
   */
  private var totalDuration: Long = 0
  private var totalCount: Double = 0

  val system: ActorSystem = context.system
  /**
   * Factor over pacing beyond which a non-probe iteration logs a warning; with the default 1.1 and
   * pacing 1000 ms, anything over 1100 ms warns.
   */
  val pacingWarnThreshold: Double =
    if (system.settings.config.hasPath("ot.pacing.warn-threshold"))
      system.settings.config.getDouble("ot.pacing.warn-threshold")
    else 1.1
  def getStateName: String = _getStateName(state)
  /**
   * The state is compared by equality with the INIT, OPEN and RUN fields; any other value throws,
   * and so does id, which uses this name.
   */
  def _getStateName(state: Int): String = state match {
    case INIT => "INIT"
    case OPEN => "OPEN"
    case RUN  => "RUN"
    case _    => throw new RuntimeException("Wrong the script runner state " + state)
  }
  /**
   * Iteration number taken from RunScript and echoed back to the tester in EndIteration or
   * OpenedConnectors.
   */
  var finishCount = 0
  assert(pacingWarnThreshold > 1, "ot.pacing.warn-threshold must be > 1")
  /**
   * Number of Closed replies still awaited while shutting down; the last one reports Closed to the
   * tester.
   */
  var countConnectors: Int = 0
  /**
   * Connector actors cached in OPEN state by the key their factory computes; RUN looks requests up
   * here, and the key "ws4" gets special websocket handling.
   */
  val openedConnectors = collection.mutable.Map[String, ActorRef]()
  // для инициализации
  var initConnector: ActorRef = _
  var state:Int = 0
  var hitsCount:Long = 0
  /**
   * Set when an OTWsClose is sent, so the next Closed drops the "ws4" entry and continues the
   * script instead of counting toward shutdown.
   */
  var closingWs:Boolean = false

  val INIT = 0
  val OPEN = 3
  val RUN  = 4
  /**
   * Clock time in nanoseconds at which the current iteration started.
   */
  var startScript:Long = 0L
  /**
   * Clock time in nanoseconds of the last transaction or iteration boundary; 0 means no iteration
   * has run yet.
   */
  var finishTime: Long = 0

  /**
   * In RUN or OPEN a reply finishes a load step. In INIT a reply closes the init connector, and
   * the next init step runs when its Closed arrives; with no init connector open, the next init
   * step runs at once.
   */
  def gotResult(): Unit = {
    if (state == RUN || state == OPEN) {
      script.__h.nextLoadStep()
      nextStepRun()
    } else {
      if (initConnector != null) {
        log.debug(s"--- RunScript $id send Close to initConnector $initConnector")
        initConnector ! Close
        initConnector = null
      } else
        nextInitStep()
    }
  }

  /**
   * Takes the request's correlation id, else the corrId context variable, else generates "ID:"
   * plus a hex form of the current timestamp text.
   */
  def resolveCorrId(request: JMS): String = {
    val jmsCorrId = request.jmsCorrelationID match {
      case jms if jms!=null && jms.nonEmpty => jms
      case _ => script.tc.getVariableOrElse(SelectorType.corrId.toString)("")
    } match {
      case "" =>
        val randomId = "ID:" + StrUtils.asHex(LocalDateTime.now().toString.getBytes)
        if (log.isDebugEnabled) log.info(LogColors.LWHITE + "Generated random correlation id: " + randomId.sqt + LogColors.LRESET + LogColors.LRESET)
        randomId
      case foundIdFromContext =>
        if (log.isDebugEnabled) log.info(LogColors.LWHITE + "Found correlation id from context: " + foundIdFromContext.sqt + LogColors.LRESET + LogColors.LRESET)
        foundIdFromContext
    }

    // Ids already starting with "ID:" in any case are cut to 51 characters, which is the prefix
    // plus 48 hex digits.
    if (jmsCorrId.toUpperCase().startsWith("ID:")) {
      val hexId = jmsCorrId.substring(0, Integer.min(51, jmsCorrId.length))
      if (log.isDebugEnabled) log.info(LogColors.LWHITE + "Trimmed correlation to be 24 bytes long:" + hexId.sqt + LogColors.LRESET)
      hexId
    }
    else {
      // Other ids are cut to their first 24 characters, e.g. a 30-character id loses its last 6,
      // and are then hex-encoded behind "ID:".
      val corrId = jmsCorrId.substring(0, Integer.min(24, jmsCorrId.length))
      if (log.isDebugEnabled) log.info(LogColors.LWHITE + "Trimmed correlation to be 24 characters long:" + corrId.sqt + LogColors.LRESET)
      val hexId = "ID:" + StrUtils.asHex(corrId.getBytes())
      if (log.isDebugEnabled) log.info(LogColors.LWHITE + "Converted correlation to hex format:" + hexId.sqt)
      hexId
    }
  }

  /**
   * Pops the head of the stored (message id, correlation id) list. When the variable is missing,
   * the default one-element list yields ("", "") and leaves Nil behind; an empty list yields ("",
   * "") unchanged. New pairs are prepended when a message is sent, so the most recent pair comes
   * out first.
   */
  def listId: (String, String) = {
    val listId: List[(String, String)] = script.tc.getVariableOrElse(SelectorType.listId.toString())(List(("", "")))
    if (listId.isEmpty) {
      ("", "")
    } else {
      script.tc.update(SelectorType.listId.toString(), listId.tail)
      listId.head
    }
  }

  def convertJMSEndpoint(jmsEndpoint: String, s: String = ""): String = {
    val qmgrQueueReg = "queue:\\/\\/([A-Za-z0-9\\._\\/%]+)/([A-Za-z0-9\\._]+)(\\?.*)?".r
    val queueReg = "queue:\\/\\/\\/([A-Za-z0-9\\._\\/%]+)(\\?.*)?".r
    val endpointReg = "jmsibm:([A-Za-z0-9\\._\\/%]+):queue:([A-Za-z0-9\\._]+)(\\?.*)?"

    jmsEndpoint.toString match {
      // Scala regex extractors must match the whole string, and the queue-manager pattern is tried
      // before the bare-queue one.
      case qmgrQueueReg(qmgr, queue, props) =>
        "jmsibm:" + Library.getComponentByQueueManagerName(qmgr) + ":queue:" + queue
      case queueReg(queue, props) =>
        val component = s.split(":").toList.lift(0).getOrElse(throw ActionException(s"bad endpoint $s"))
        "jmsibm:" + component + ":queue:" + queue

      case "" => s
      case endpoint: String if endpoint.startsWith("jmsibm") =>
        if (endpoint.matches(endpointReg))
          endpoint
        else {
          val component = endpoint.split(":").toList.lift(1).getOrElse(throw ActionException(s"error parse component from endpoint $endpoint"))
          val rawReplyTo = script.tc.getVariableOrElse[Any]("rawReplyTo")(throw ActionException(s"manager name for component $component not found")).toString
            rawReplyTo match {
            case qmgrQueueReg(qmgr, queue, props) =>
              "jmsibm:" + Library.getComponentByManagerAndComponentName(qmgr, component) + ":queue:" + queue
            case _ => throw ActionException(s"invalid endpoint $jmsEndpoint")
          }
        }

      case _ => throw ActionException(s"invalid endpoint $jmsEndpoint")
    }
  }

  def receive: Receive = {
    // Первый запуск скрипта
    case OpenConnectors(hitsCount, probe, start) =>
      if(log.isDebugEnabled)
        log.debug(s">>>Scripter $id got OpenConnectors, hits count $hitsCount")
      this.probe = probe
      // A non-zero index means the last iteration counted its transactions, so that count becomes
      // maxIndx before the index is reset.
      if(trIndx != 0) {
        maxIndx = trIndx
        trIndx = 0
      }
      // finishTime is zero only before the first iteration; later iterations start where the
      // previous one ended, so the gap between iterations counts toward this one.
      if (finishTime == 0) {
        finishTime = System.nanoTime()
        if(debugStartTime)
          log.info(s"set finishTime = start ${Client.clock.nanoToMillis(finishTime)}")
      }
      if(log.isDebugEnabled || debugDelay || debugStartTime) {
        val contextTiming = (System.nanoTime() - finishTime)/1e6
        log.info(s"contextTiming $contextTiming ms")
      }

      startScript = finishTime

      if(debugStartTime)
        log.info(s"startScript ${Client.clock.nanoToMillis(startScript)}")

      // The delays must be drawn after maxIndx is updated, since their count and split depend on
      // it.
      randDelay = _randDelay
      if(log.isDebugEnabled || debugDelay) {
        log.info("randDelay: ")
        randDelay.foreach(i=>log.info(s" = ${i / 1e6} ms"))
      }
      finishCount = finishCount

      this.hitsCount = hitsCount

      // Стартуем скрипт
      script.__h.start()
      // инициализация connectors
      state = INIT
      run()

    // Повторный запуск скрипта
    case RunScript(finishCount, probe, count, start) =>
      if(log.isDebugEnabled || debugDelay) {
        log.info("--------------------------------------------------------------")
        log.info(s"--- RunScript $id '${script.name}' probe $probe, hits count $count")
      }

      this.probe = probe
      this.hitsCount = count

      if(trIndx != 0) {
        maxIndx = trIndx
        trIndx = 0
      }

      // Only the first run takes its start from the message; later runs keep the previous
      // finishTime.
      if (finishTime == 0) {
        finishTime = start /*для первого запуска*/
        if(debugStartTime)
          log.info(s"set finishTime = start ${Client.clock.nanoToMillis(finishTime)}")
      }

      if(log.isDebugEnabled || debugDelay || debugStartTime) {
        val contextTiming = (System.nanoTime() - finishTime)/1e6
        log.info(s"contextTiming $contextTiming ms")
      }

      startScript = finishTime

      if(debugStartTime)
        log.info(s"startScript ${Client.clock.nanoToMillis(startScript)}")

      randDelay = _randDelay
      if(log.isDebugEnabled || debugDelay) {
        log.info("randDelay: ")
        randDelay.foreach(i => log.info(s" = ${i / 1e6} ms"))
      }
      this.finishCount = finishCount

      // Стартуем скрипт
      script.__h.start()
      // коннектиться не надо, поехали сразу к исполнению шагов нагрузки
      state = RUN
      run()

    case NextScripStep =>
      if(log.isDebugEnabled) log.info(s">>>Scripter $id NextScripStep, scriptStep ${script.__h.showStep}, state $getStateName")
      run()

    // The load step was already advanced when the think time was scheduled, so only the
    // transaction or iteration check is left.
    case Scripter.ThinkTimeEnd =>
      nextStepRun()

    // The pacing delay for the transaction has elapsed, so statistics are reported and the script
    // moves on.
    case FinishTransaction =>
      if(log.isDebugEnabled)log.debug(s">>> Scripter $id '${script.name}' finished transaction '${script.__h.previousTransaction}'")
      tryEndIteration()

    // Executors открываются при первом вызове
    case OpenedConnector(key, connector, name, send)  =>
      try {
        // In INIT the same init request is sent again; initConnector is now set, so async sends
        // Execute instead of opening again.
        if (state == INIT)
          async(script.__h.coInit)
        else {
          log.debug(s"--- OpenedConnector $id ${script.__h.showStep}, key $key")
          // Outside INIT the connector is cached and the current load step is sent again, now
          // finding it, with RUN state forced so async takes the cached-connector path.
          openedConnectors += key -> connector
          // Kafka connectors that send are registered with the node by their key.
          if (name == KafkaConnector.name && send)
            node ! TestersNode.KafkaQueue(key)
          // A websocket open completes its step by itself; other connectors get the transaction
          // name only when considerOpening is on outside probe runs.
          if (key == "ws4") gotResult()
          else if(considerOpening && !probe)
            async(script.__h.coLoad, RUN, script.__h.transactionName)
          else
            async(script.__h.coLoad, RUN)
        }
      }
      catch {
        // Any failure is recorded against the current step, the statistics so far go to the
        // client, and the tester gets OpenFailure in INIT or OPEN and TestFailure with the opened
        // data sources otherwise.
        case e =>
          log.error(e, s">>>Scripter $id, scriptStep  ${
            script.__h.showStep
          }, state $getStateName:")
          script.__h.currentScript.__h.addError(s"$id-${
            script.__h.showStep
          }", Util.currentTime, s"${
            script.__h.showStep
          } - ${
            e.getMessage
          }")
          finishTime = System.nanoTime()
          client ! script.__h.currentScript.__h.scriptStat(startScript, finishTime, script.__h.previousTransaction, id)
          if (state == INIT || state == OPEN)
            tester ! OpenFailure(e)
          else {
            val ds = script.openedDs.toList.map(i => (i.family, i.typeDs, i.request, i.ref))
            tester ! io.ot.TestFailure(e, ds)
          }
      }

    // после получения сообщения
    case (sm@SimpleMessage(body, mapOfStringValue, duplicates, _, _, _, _), holder :Option[_], cs:Option[_]) =>
      // Once the load steps have ended, a late reply is only logged and does not advance anything.
      if (script.__h.isLoadStepsEnd) log.warning(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep}, state $getStateName\nGot message:\n$sm")
      else {
        if(log.isDebugEnabled){
          val str = MapExt.mkString(sm.string)
          log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$str")
        }
        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))
        holder.foreach(field => script.tc.update(field.asInstanceOf[String], body))
        // For each Set-Cookie header only the part before the first ';' is used, split at the
        // first '='. For example "SID=a=b; Path=/" stores SID as "a=b", and a part with no '='
        // stores an empty value.
        duplicates.foreach{case (k,v)=>
          if(k.equalsIgnoreCase("Set-Cookie")) {
            val ar = v.split(";")
            val kv = ar(0).split("=", 2)
            val cookieValue = if(kv.length == 2) kv(1) else ""
            script.setCookie(kv(0), cookieValue)
            if (log.isDebugEnabled) log.info(LogColors.LWHITE + s"set cookie ${kv(0)} = $cookieValue" + LogColors.LRESET)
          }
        }
        script.tc.setResponse(sm)
        gotResult()
      }

    // после получения сообщения
    case (sm@SimpleMessage(body, mapOfStringValue, _, _, _, _, _), holder: String, cs:Option[_]) =>
      if (script.__h.isLoadStepsEnd) log.error(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep}, state $getStateName\nGot message:\n$sm")
      else {
        if(log.isDebugEnabled){
          val str = MapExt.mkString(sm.string)
          log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$str")
        }
        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))
        // An empty holder name means the body is not stored in a variable.
        if (!holder.isEmpty)script.tc.update(holder, body)
        script.tc.setResponse(sm)
        gotResult()
      }

    // после получения сообщения
    case (sm@SimpleMessage(body, mapOfStringValue, duplicates, _, _, _, _), request: JMS, cs:Option[_]) =>
      if (script.__h.isLoadStepsEnd) log.error(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep}, state $getStateName\nGot message:\n$sm.string")
      else {
        if(log.isDebugEnabled){
          val str = MapExt.mkString(sm.string)
          log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$str")
        }
        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))

        // A missing header gives an empty string, and that value is filtered out before variables
        // are stored.
        def findJMSHeader(sm: SimpleMessage[?], key: String): String = {
          sm.headersGet(key) match {
            case Some(value) => value
            case None =>
              if(log.isDebugEnabled)log.error("Заголовок " + key + " не найден")
              ""
          }
        }

        request.holder match {
          case h if h != null && h.nonEmpty => script.tc.update(request.holder, body)
          case _ =>
        }

        // For a receive, each template header entry names a message header and the variable that
        // gets its value. JMSReplyTo is converted through convertJMSEndpoint with the request
        // endpoint as fallback.
        if (request.method == ReceiveMessage) {
          script.tc.setResponse(sm)

          val templateHeadersMap: Map[String, String] = request.templateHeaders match {
            case h if h!=null && h.nonEmpty => h.toHeaderValuePair("=")
            case _ => Map()
          }

          val templateHeaders = templateHeadersMap.map {case (k, v) =>
            k match {
              case "JMSReplyTo" =>
                // rawReplyTo must be stored before the conversion below, since convertJMSEndpoint
                // can read it.
                script.tc.update("rawReplyTo", findJMSHeader(sm, "JMSReplyTo"))
                v -> convertJMSEndpoint(findJMSHeader(sm, "JMSReplyTo"), request.endpoint)
              case _ => v -> findJMSHeader(sm, k)
            }
          }
          script.tc.putOrUpdateVariables(templateHeaders.filter {case (k,v) => v.nonEmpty })
        }
        else {
          val hexMsgId = sm.headersGet(SelectorType.messId.toString()) match {
            case Some(mid) if mid != null => mid
            case _ => ""
          }

          script.tc.update("JMSMessageID", hexMsgId)
          if (log.isDebugEnabled)log.info(LogColors.LWHITE + "Message sent with JMSMessageID:" + hexMsgId + LogColors.LRESET)
          request.saveJMSMessageID match {
            case msgIdTemplate if msgIdTemplate != null && msgIdTemplate.nonEmpty => script.tc.update(msgIdTemplate, hexMsgId)
            case _ =>
          }

          request.saveJMSCorrelationID match {
            case corrIdTemplate if corrIdTemplate != null && corrIdTemplate.nonEmpty => script.tc.putOrUpdateVariable(corrIdTemplate, request.hexCorrId)
            case _ =>
          }

          val idPair = script.tc.getVariableOrElse(SelectorType.listId.toString())(Nil).asInstanceOf[List[(String, String)]]
          script.tc.putOrUpdateVariable(SelectorType.listId.toString(), (hexMsgId, request.hexCorrId) :: idPair)
        }
        gotResult()
      }

    // после получения сообщения
    case (request: OTJdbc, listMapStrObj: List[Map[String,Any]@unchecked], holder: String, cs:Option[_]) =>
      if (script.__h.isLoadStepsEnd) log.error(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep} Got message: $listMapStrObj")
      else {
        if (log.isDebugEnabled){
          val rs = listMapStrObj.map(_.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
          log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$rs")
        }
        // A validation failure is recorded as a step error, but the reply is still stored and the
        // step still advances.
        request.options.get("validation") match {
          case Some(validationFilePath) => JdbcConnector.validate(request, validationFilePath.asInstanceOf[String], listMapStrObj)(using script.tc) match {
            case Some(e) =>
              log.error(s"Step $id-${script.__h.showStep} error $e")
              script.__h.currentScript.__h.addError(s"$id-${script.__h.showStep}", Util.currentTime, s"${script.__h.showStep} - $e")
            case None =>
          }
          case None =>
        }

        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))
        // A one-row result also copies every column into its own context variable; all rows go
        // into the holder as insertion-ordered maps.
        if (listMapStrObj.size == 1) {
          val m = listMapStrObj.head
          m.foreach { case (k, v) => script.tc.update(k, v) }
        }
        val b = collection.mutable.Buffer[collection.mutable.LinkedHashMap[String, Any]]()
        listMapStrObj.foreach { m => val s =  Dict[String, Any](); s ++= m ; b += s }
        script.tc.update(holder, b)
        gotResult()
      }

    // после получения сообщения
    case (listMapStrObj: List[Map[String, Any]@unchecked], holder: String, cs:Option[_]) =>
      if (script.__h.isLoadStepsEnd) log.error(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep}, state $getStateName, Got message: $listMapStrObj")
      else {
        if (log.isDebugEnabled){
          val rs = listMapStrObj.map(_.mkString("{\n  ", "\n  ", "}\n")).mkString("[\n", "\n", "]\n")
          log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$rs")
        }
        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))
        if (listMapStrObj.size == 1) {
          val m = listMapStrObj.head
          m.foreach { case (k, v) => script.tc.update(k, v) }
        }
        val b = collection.mutable.Buffer[collection.mutable.LinkedHashMap[String, Any]]()
        listMapStrObj.foreach { m => val s =  Dict[String, Any](); s ++= m ; b += s }
        script.tc.update(holder, b)
        gotResult()
      }

    // Data source replies arrive one per pending request, and countPass tracks how many are
    // outstanding. Only the last reply advances the step, and each reply's entries are stored as
    // context variables.
    case dataset: Map[String@unchecked,Any@unchecked]=>
      if (log.isDebugEnabled){
        val rs = MapExt.mkString(dataset)
        log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName:\n$rs")
      }
      dataset.foreach { case (k, v) => script.tc.update(k, v) }
      script.__h.countPass -= 1
      if(script.__h.countPass == 0)
        gotResult()

    // An opened data source counts as one of the pending replies, like a dataset.
    case DataSourceService.Opened(key, request) =>
      script.__h.countPass -= 1
      if(script.__h.countPass == 0)
        gotResult()

    case (count:Int, holder:String, cs:Option[_]) =>
      if (script.__h.isLoadStepsEnd) log.error(s"!!! finishingTransaction! Scripter $id, scriptStep ${script.__h.showStep}, state $getStateName, Got message: $count")
      else {
        if(log.isDebugEnabled)log.info(s"$id got message, scriptStep ${script.__h.showStep}, state $getStateName: $count")
        cs.foreach(s=>script.__h.currentScript.__h.addConnectorStat(s.asInstanceOf[ConnectorStat]))
        script.tc.update(holder, count)
        gotResult()
      }

    case CloseConnectors =>
      log.debug(s">>> Scripter $id got $CloseConnectors")
      // Switching to RUN makes the following Closed replies count toward shutdown rather than
      // being taken as an init connector closing.
      state = RUN
      // With a local data worker, a one-off typed actor waits for its Closed(null, null) reply,
      // forwards ClosedDataWorker to this actor and stops; without one, the next stage starts at
      // once.
      if(script.__h.workerLocal != null){
        // ждет ответа локального data worker о закрытии
        object Requestor {
          def apply(): Behavior[DataWorker.Reply] = {
            Behaviors.setup { ctx =>
              Behaviors.receiveMessage { case DataWorker.Closed(null, null) =>
                self ! ClosedDataWorker
                Behaviors.stopped
              }
            }
          }
        }
        val ref: org.apache.pekko.actor.typed.ActorRef[DataWorker.Reply] = context.spawnAnonymous(Requestor())
        script.__h.workerLocal ! DataWorker.CloseAll(ref)
      } else
        self ! ClosedDataWorker

    case ClosedDataWorker =>
      log.debug(s"--- RunScript $id Closed local data worker")
      // With nothing cached, the tester is told right away; otherwise each connector is sent Close
      // and their Closed replies are counted down.
      if(openedConnectors.isEmpty) {
        val ds = script.openedDs.toList.map(i => (i.family, i.typeDs, i.request, i.ref))
        log.debug(s"--- RunScript $id send Closed to tester $tester")
        tester ! io.ot.Closed(ds)
        self ! PoisonPill
      } else {
        openedConnectors.foreach { case (k, v) =>
          log.debug(s"--- RunScript $id send Close to connector $v")
          v ! Close
        }
        countConnectors = openedConnectors.size
      }

    case Closed =>
      // A websocket close removes the "ws4" entry and counts as the step's result.
      if(closingWs) {
        closingWs = false
        openedConnectors -= "ws4"
        gotResult()
      } else if (state != INIT) {
        // During shutdown the last expected Closed reports the opened data sources to the tester
        // and stops this actor.
        countConnectors -= 1

        if (countConnectors == 0) {
          // Коннекторы закрыты, сообщаем тестеру
          val ds = script.openedDs.toList.map(i => (i.family, i.typeDs, i.request, i.ref))
          log.debug(s"--- RunScript $id send Closed to tester $tester")
          tester ! io.ot.Closed(ds)
          self ! PoisonPill
        }
      } else{
        log.debug("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<< initConnector closed --------------------")
        nextInitStep()
      }
    case TestFailure(e)=>
      // A pending data request that failed is taken off countPass, without letting it go below
      // zero.
      if(script.__h.countPass > 0) script.__h.countPass -= 1
      log.error(e, s">>>Scripter $id, scriptStep  ${script.__h.showStep}, state $getStateName:")
      // The wrapper built by TestFailure's constructor is unwrapped to its root cause so the
      // recorded message is the original one.
      var cause =  e
      while(cause.getCause != null) cause = cause.getCause
      script.__h.currentScript.__h.addError(s"$id-${script.__h.showStep}", Util.currentTime, s"${script.__h.showStep} - ${cause.getMessage}")
      finishTime = System.nanoTime()
      client ! script.__h.currentScript.__h.scriptStat(startScript, finishTime, script.__h.previousTransaction, id)
      if(state == INIT || state == OPEN)
        tester ! OpenFailure(e)
      else {
        val ds = script.openedDs.toList.map(i => (i.family, i.typeDs, i.request, i.ref))
        tester ! io.ot.TestFailure(e, ds)
      }

    case x =>log.error(s"--- got the undefended message $x")
  }
  /**
   * Log and statistics label, e.g. tester 3, hits 17 in RUN gives "3_17_RUN"; it changes as the
   * state changes.
   */
  def id: String = s"${testerNum}_${hitsCount}_$getStateName"

  /**
   * When the last init step is passed, init is stopped and the state becomes OPEN. The next step
   * always runs from a new NextScripStep message.
   */
  def nextInitStep(): Unit = {
    script.__h.nextInitStep()
    if (script.__h.isInitStepsEnd) {
      script.__h.stoppedInit()
      state = OPEN
    }
    self ! NextScripStep
  }

  /**
   * The state argument defaults to the actor's state but can be forced, as the OpenedConnector
   * handling does with RUN. requestTemplate labels the request in statistics with its name, url or
   * query.
   */
  def async(req: OTRequest, state: Int = state, transactionName:String = ""): Unit = {
    var done = false
    val requestTemplate = req match {
      case r: OTHttp => if (r.name != null && r.name.nonEmpty) r.name else r.url
      case r: OTKafka => r.url
      case r: OTJmsIBM => r.url
      case r: OTJms => r.url
      case r: OTJdbc => if (r.name != null && r.name.nonEmpty) r.name else r.query
      case _ => "Non"
    }

    if(log.isDebugEnabled && state == this.state)
      log.warning(s"${LogColors.LBLUE}$id incoming request ${script.__h.showStep} state ${_getStateName(state)}\n$req${LogColors.LRESET}")
    req match {

      // The Cookie header is rebuilt from the stored cookie variables, and the request is still
      // sent afterwards. For example "a=1; b=2" with cookiea "x" and no cookieb becomes "a=x";
      // unset or empty cookies are dropped, and the header map is changed in place.
      case r: OTHttp =>
        if (r.headers != null)
          r.headers.get("Cookie") match {
            case Some(v) =>
              val ar = v.split("; ")
              val nar = ar.map { kv =>
                val k = kv.split("=")(0)
                script.tc.variables.get(cookieName(k)) match {
                  case Some(cv) =>
                    if (cv.asInstanceOf[String].isEmpty) "" else s"$k=$cv"
                  case None => ""
                }
              }
              val nv = nar.filter(!_.isEmpty).mkString("; ")
              r.headers("Cookie") = nv
              if (log.isDebugEnabled) log.debug(s"set send.message.headers.Cookie = $nv")
            case None =>
          }

      // Nothing is sent and the step is not advanced here.
      case Pass =>
        done = true

      // Only the helper's _stay flag is set; nothing is sent.
      case Stay =>
        script.__h._stay = true
        done = true

      // The step is advanced before the delay; after it, an init step goes on with the following
      // step, a load step through nextStepRun, which also ends its transaction or the iteration.
      case ThinkTime(duration) =>
        val initStep = state == INIT
        if(initStep) {
          script.__h.nextInitStep()
          if (script.__h.isInitStepsEnd) {
            script.__h.stoppedInit()
            // Only the actor's state moves to OPEN; the state argument stays INIT, so the message
            // scheduled below is still NextScripStep.
            this.state = OPEN
          }
        }else
          script.__h.nextLoadStep()
        system.scheduler.scheduleOnce(duration, self, if (initStep) NextScripStep else Scripter.ThinkTimeEnd)
        done = true

      case OTTemplate(params) =>
        // All raw values are stored first, so that a template evaluated in the second pass can
        // refer to another parameter of the same step.
        params.foreach { case (k, vv) =>
          script.tc.update(k, vv)
        }
        params.foreach { case (k, vv) =>
          vv match {
            case v: String =>
              if (v.contains(templateStr)) {
                io.ot.commons.session.el.ElCompiler.compile[Any](v)(script.tc) match {
                  case io.ot.commons.validation.Success(value) => script.tc.update(k, value)
                  // A failing template records the step error and sends the script to its end, but
                  // the step still completes through gotResult.
                  case io.ot.commons.validation.Failure(message) =>
                    script.__h.currentScript.__h.addError(s"$id-${script.__h.showStep}", Util.currentTime, s"${script.__h.showStep} - $message")
                    script.__h.setGotoEnd()
                }
              }
            case _ =>
          }
        }
        gotResult()
        done = true

      case _ =>
    }

    if (!done) {
      // The request's class selects the connector factory.
      val connectorKey = req.getClass
      // Each JMS request sent to an opened connector resolves its correlation id and consumes one
      // stored id pair, in every state.
      lazy val resolvedReq = req match {
        case jmsReq: JMS =>
          if (log.isDebugEnabled) {
            val listId = script.tc.getVariableOrElse(SelectorType.listId.toString)(List(("Not set", "")))
            val corrId = script.tc.getVariableOrElse(SelectorType.corrId.toString)("Not set")
            log.info(LogColors.LWHITE + s"in the test context JMSCorrelationID=$corrId, JMSId=$listId, $req" + LogColors.LRESET)
          }
          jmsReq match {
            case jmsibm: OTJmsIBM =>
              jmsibm.copy(hexCorrId = resolveCorrId(jmsibm), listId = listId)
            case jms: OTJms =>
              jms.copy(hexCorrId = resolveCorrId(jms), listId = listId)
          }
        case _ => req
      }

      if (state == INIT) {
        // Если коннектора нет, создаем его
        if (initConnector == null) {
          log.debug("--------------- initConnector Opening --------------------")
          initConnector = context.actorOf(connectors(connectorKey).executorProps(testerNum, self, statTemplate))
          // открываем конектор.
          initConnector ! OpenConnector(req, script.__h.scriptStep)
        } else {
          log.debug("====================== initConnector execute --------------------")
          initConnector ! Execute(resolvedReq, "", "", "")
        }

      } else if (state == OPEN) {
        // Если коннектора нет, создаем его
        val key = connectors(connectorKey).key(req, script.__h.scriptStep)
        // A new connector is not cached here; it is added under its key when its OpenedConnector
        // reply arrives.
        if (openedConnectors.get(key).isEmpty) {
          val connector = context.actorOf(connectors(connectorKey).executorProps(testerNum, self, statTemplate))
          // открываем конектор.
          connector ! OpenConnector(req, script.__h.scriptStep)
        } else {
          val connector =
            if(key != "ws4") openedConnectors(key)
            else req match {
              // Under the "ws4" key an OTWsOpen always gets a new connector actor, while OTWsClose
              // reuses the cached one and marks closingWs.
              case _: OTWsOpen =>
                context.actorOf(connectors(connectorKey).executorProps(testerNum, self, statTemplate))
              case OTWsClose =>
                closingWs = true
                openedConnectors(key)
              case _ => openedConnectors(key)
            }
          if(log.isDebugEnabled)log.debug(">>>send to " +connector)
          if(considerOpening && !probe)
            connector ! Execute(resolvedReq, transactionName, requestTemplate, id)
          else
            connector ! Execute(resolvedReq, "", "", "")
        }
      } else {
        val key = connectors(connectorKey).key(req, script.__h.scriptStep)
        // RUN expects the connector to be cached already; a missing key makes the map lookup
        // throw, and the caller's catch reports that as a test failure.
        val connector =
          if(key != "ws4") openedConnectors(key)
          else req match {
            case _: OTWsOpen =>
              context.actorOf(connectors(connectorKey).executorProps(testerNum, self, statTemplate))
            case OTWsClose =>
              //закрываем коннектор, но не закрываем актор. Будем его использовать для повторного открытия
              closingWs = true
              openedConnectors(key)
            case _ => openedConnectors(key)
          }

        if (log.isDebugEnabled) log.debug(s">>>send $resolvedReq to $connector")
        connector ! Execute(resolvedReq, transactionName, requestTemplate, id)
      }
    }
  }
  /**
   * Splits the budget left after discrepancy and the longest transaction durations into maxIndx
   * random shares; the last share takes the rounding remainder, so shares sum to budget. E.g. pacing
   * 1000 ms, durations 600 ms, discrepancy 0 give budget 400; weights 1:3 give 100 and 300. A budget
   * of 0 or less yields all-zero delays.
   */
  private def _randDelay ={
    if(pacing == 0L)
      Array[Long]()
    else {
      // Random weights are made non-negative; working in Long keeps the negation of the lowest Int
      // in range.
      val randA = (0 until maxIndx).toArray.map { i =>
        val r = script._rand.nextInt().toLong
        if (r < 0) -r else r
      }
      val s = randA.sum
      if(debugDelay){
        log.info("randA.sum " + s + ": ")
        randA.foreach(i => log.info(s" = $i"))
      }
      val budget = pacing - discrepancy - maxTransactionDuration.sum
      if(debugDelay)
        log.info(s"bost ${budget/1e6} = pacing ${pacing/1e6} - discrepancy ${discrepancy/1e6} - maxTransactionDuration.sum ${maxTransactionDuration.sum/1e6} ms")
      // The zero array has one entry per transaction index seen so far, which can differ from
      // maxIndx.
      if(budget <= 0L) zeroTransactionDuration.toArray
      else {
        var remaining = budget
        var i = 0
        randA.map { ri =>
          // Each share is rounded from the weight's fraction of the budget, and the last share
          // takes whatever is left.
          val ret = if (i == maxIndx - 1) remaining else Math.round(ri.toDouble * budget / s)
          remaining -= ret
          i += 1
          ret
        }
      }
    }
  }

  /**
   * Works out how long to wait before ending the transaction. In RUN it records this transaction's
   * longest duration and waits for its random share minus the elapsed time, not less than zero;
   * e.g. a 300 ms share after 120 ms waits 180 ms. Outside RUN it waits for pacing minus the
   * elapsed time. With no wait, it ends at once.
   */
  private def delay(durationL: Long) = {
    def positiveOrZero(v:Long) = if(v<0) 0 else v
    val minus: Long = if(state == RUN){
      // The first iteration appends a slot for each new transaction index; later iterations keep
      // the maximum in that slot.
      if(maxTransactionDuration.size == trIndx) {
        maxTransactionDuration += durationL
        zeroTransactionDuration += 0L
      } else
        maxTransactionDuration(trIndx) = maxTransactionDuration(trIndx) max durationL

      if(randDelay.nonEmpty && trIndx < randDelay.length)
        positiveOrZero(randDelay(trIndx) - durationL)
      else 0L
    }
    else if(pacing != 0L && pacing > durationL)
      pacing - durationL
    else 0L

    if(state == RUN) {
      if(randDelay.nonEmpty) {
        trIndx += 1
        if (log.isDebugEnabled) log.warning(s">>> Script $id '${script.name}' set trIndx $trIndx")
      }
    }

    if (minus > 0L) {
      if (log.isDebugEnabled || debugDelay) log.info(f">>> Script $id '${script.name}' delay ${minus / 1e6}%.2f ms before finishing transaction '${script.__h.previousTransaction}'")
      system.scheduler.scheduleOnce(FiniteDuration(minus, "nanos"), self, FinishTransaction)
    } else
      tryEndIteration()
  }

  /**
   * The last transaction's statistic is sent unless its name equals the script name, followed by
   * the statistic for the whole iteration from startScript to finishTime.
   */
  def itogoScript(oldStart: Long): Unit = {
    if (script.name != script.__h.previousTransaction) {
      client ! script.__h.previousScript.__h.scriptStat(oldStart, finishTime, script.__h.previousTransaction, id)
    }
    if(debugStartTime)
      log.info(s"startScript ${Client.clock.nanoToMillis(startScript)} finishTime ${Client.clock.nanoToMillis(finishTime)}")
    client ! script.__h.previousScript.__h.scriptTopStat(startScript, finishTime, script.name, id)
  }

  def itogoTransaction(oldStart: Long): Unit = {
    // update the test client statistic
    client ! script.__h.previousScript.__h.scriptStat(oldStart, finishTime, script.__h.previousTransaction, id)
  }

  /**
   * Ends a transaction and, after the last load step, the whole iteration. The previous boundary
   * becomes the transaction start, and finishTime moves to now.
   */
  def tryEndIteration(): Unit = {
    val transactionStart = finishTime
    finishTime = System.nanoTime()
    val scriptDuration = finishTime - startScript

    if (script.__h.isLoadStepsEnd) {
      script.__h.finish()
      if(log.isDebugEnabled){
        log.debug(s"==== Script $id '${script.name}' the end of iteration ($finishCount), the transaction duration ${scriptDuration} ms")
      }
      if (script.__h.stopped) {
        tester ! TestersNode.StopTest(script.__h.reOpen, hitsCount)
      }

      // The tester learns whether this was the opening pass or a normal iteration.
      if(state == OPEN) tester ! OpenedConnectors(finishCount)
      else tester ! EndIteration(finishCount)

      if(pacing != 0 && state == RUN) {
        if(probe)
          log.warning(s">>> Script $id '${script.name}' the pacing ${pacing / 1e6} ms, the script duration ${scriptDuration / 1e6} ms")

        // Пробный режим
        if(probe && pacing*(1-pacingReserve) < scriptDuration) {
          log.warning(f">>> Script $id '${script.name}' pacing ${pacing / 1e6}%.2f ms with pacingReserve $pacingReserve less than the maximum duration of the script ${scriptDuration / 1e6}%.2f ms!")
          tester ! TestersNode.NeedTesters(script.name, scriptDuration / (pacing * (1 - pacingReserve)))
        }

        // Прогоны скриптов
        if(!probe && pacing*pacingWarnThreshold < scriptDuration){
          val msg = s"Script $id '${script.name}' the pacing ${pacing / 1e6} ms less than the script duration(+ switching context) ${scriptDuration / 1e6} ms!"
          log.warning(msg)
        }
      }

      // Probe iterations send no statistics to the client.
      if(!probe) itogoScript(transactionStart)

      if (pacing != 0 && state == RUN) {
        // For example, a 1050 ms iteration with 1000 ms pacing adds 50 ms to the discrepancy,
        // which shortens the next iteration's delay budget.
        val delta = scriptDuration - pacing
        discrepancy += delta
        if (log.isDebugEnabled || debugDelay) log.info(s"delta ${delta / 1e6} ms, discrepancy ${discrepancy / 1e6} ms")

        if(log.isDebugEnabled) {
          totalCount += 1
          totalDuration += scriptDuration
          val mean = totalDuration / totalCount
          // The mean is in nanoseconds; dividing by 1e6 and then 1000 gives seconds, whose inverse
          // is the rate per second.
          val d = (mean / 1e6 / 1000).toDouble
          val rps = 1 / d
          log.warning(s"Script $id '${script.name}'\n  pacing ${pacing / 1e6} ms\n  scriptDuration ${scriptDuration / 1e6} ms\n  delta ${delta / 1e6} ms\n  discrepancy ${discrepancy / 1e6} ms\n  mean duration ${mean / 1e6} ms\n  mean $rps rps")
        }
      }
    }else {
      // Mid-iteration, only the transaction's statistic is sent and the next step runs from a new
      // message.
      if(!probe) itogoTransaction( transactionStart)
      self ! NextScripStep
    }
  }

  def run(): Unit = {
    try{
      // An init step with no request is skipped straight to the next init step.
      if(state == INIT){
        script.__h.coInit match {
          case null | Empty =>
            nextInitStep()
          case con =>
            async(con)
        }
      }else{
        // Once the script is stopped or sent to its end, no command is built, so each later step
        // is only advanced until the load steps end.
        val command = if(!script.__h.stopped && !script.__h.gotoEnd) {
          Try(script.__h.coLoad) match {
            case Success(cmd) => cmd
            case Failure(e) =>
              e match {
                // Assertion failures are recorded as step errors without logging a stack trace;
                // any failure sends the script to its end.
                case _:AssertionError =>
                case _ =>log.error(e, s"Step $id-${script.__h.showStep} error")
              }
              script.__h.currentScript.__h.addError(s"$id-${script.__h.showStep}", Util.currentTime, s"${script.__h.showStep} - ${e.getMessage}")
              script.__h.setGotoEnd()
              null
          }
        } else null
        command match {
          case null|Empty =>
            script.__h.nextLoadStep()
            nextStepRun()

          case cmd =>  async(cmd, transactionName = script.__h.transactionName)
        }
      }
    }catch {
      // Any failure is recorded and sent as statistics, then reported to the tester as OpenFailure
      // in INIT or OPEN and as TestFailure with the opened data sources in RUN.
      case e: Throwable =>
        log.error(e, s">>>Scripter $id, scriptStep  ${script.__h.showStep}, state $getStateName:")
        script.__h.currentScript.__h.addError(s"$id-${script.__h.showStep}", Util.currentTime, s"${script.__h.showStep} - ${e.getMessage}")

        finishTime = System.nanoTime()
        client ! script.__h.currentScript.__h.scriptStat(startScript, finishTime, script.__h.previousTransaction, id)
        if(state == INIT || state == OPEN)
          tester ! OpenFailure(e)
        else {
          val ds = script.openedDs.toList.map(i=>(i.family, i.typeDs,  i.request,  i.ref))
          tester ! io.ot.TestFailure(e, ds)
        }

    }
  }

  def nextStepRun(): Unit = {
    if (log.isDebugEnabled) log.debug(s"--- nextStepRun $id ${script.__h.showStep}, trIndx $trIndx")
    val finish = System.nanoTime()
    // Time since the last transaction or iteration boundary; finishTime changes only in
    // tryEndIteration and in failure handling, so this covers the whole transaction so far.
    val durationL = finish - finishTime
    val duration = durationL/1e6
    if (log.isDebugEnabled || debugDelay) log.info(s"Длительность шага $trIndx $duration ms")

    if(script.__h.isLoadStepsEnd) {
      // скрипт выполнен
      if (!script.__h.stopped && rps != 0)
        delay(durationL)
      else {
        tryEndIteration()
      }

    } else
      // A new transaction always goes through delay. In RUN without pacing, randDelay is empty, so
      // the wait is zero and only the duration is recorded.
      if(script.__h.isBeginNewTransaction){
        if (log.isDebugEnabled){
          log.warning(s"==== Script $id '${script.name}' begin new transaction '${script.__h.transactionName}', old '${script.__h.previousTransaction}', the transaction duration ${duration} ms")
        }
            delay(durationL)
          }
      else {
        self ! NextScripStep
      }

  }
  /**
   * Integers and Longs are taken as they are. A String is parsed as a duration in milliseconds,
   * e.g. "2 s" gives 2000, and otherwise as a plain number, so "150" gives 150. Null falls back to
   * the alternative, and any other type throws MatchError.
   */
  private def getDuration(a: Any, alternative: String): Long = a match {
    case i: Integer => i.toLong
    case l: Long => l
    case s: String => Try(Duration(s).toMillis) match {
      case Failure(_) => s.toLong
      case Success(value) => value
    }
    case null => Duration(alternative).toMillis
  }

  /**
   * Strings are parsed by getDuration with a "0 ms" fallback; any other value is cast to Long.
   */
  private def timeout(timeout: Any) = timeout match {
    case _: String => getDuration(timeout, "0 ms")
    case x => x.asInstanceOf[Long]
  }

}
