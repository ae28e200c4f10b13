/*
 * Keeps one Script's run state and statistics: the init and load step iterators, counters of
 * requests, errors, bytes and time, and handles to the runner, node, actor context and data
 * workers. addConnectorStat and addError fill the current-pass counters. scriptStat and
 * scriptTopStat turn those counters into a ScriptStat and reset them. addToTop folds them into the
 * enclosing script's current counters, or into this object's own top counters when there is none.
 * build must run before start or _start, because the iterators and test contexts are created
 * there.
 */
package io.ot

import io.ot.Client.{RequestStat, ScriptStat}
import io.ot.api.OTRequest
import io.ot.branching._Load
import io.ot.commons.session.TestContext
import io.utils.MapExt
import org.apache.pekko.actor.ActorContext
import org.apache.pekko.actor.typed.ActorRef

import scala.collection.mutable

class HelpScript(scr:Script) extends CommonValues {
  /**
   * Current-pass errors as (id with step, time, message) triples; emptied by clear.
   */
  val errors = mutable.Buffer[(String, String, String)]()
  val requests = mutable.Buffer[ConnectorStat]()
  /**
   * The top buffers and counters total several passes when no enclosing script exists; only
   * topClear resets them.
   */
  val topErrors = mutable.Buffer[(String, String, String)]()
  val topRequests = mutable.Buffer[ConnectorStat]()
  /**
   * Enclosing script when nested, set by build; statistics, stop and gotoEnd are all routed up
   * through it.
   */
  var topScript:Option[Script]=None
  var stepsLoad:_Load = null
  var stepsInit:_Load = null
  var startTime: Long = 0
  var node: ActorRef[TestersNode.NodeCommand] = null
  var scriptRunner: Scripter = null
  /**
   * Set by setGotoEnd; forces isLoadStepsEnd to true whatever stepsLoad reports.
   */
  var gotoEnd: Boolean = false
  var previousScriptName:String = scr.name
  var previousTransaction:String = ""
  var previousScript:Script=scr
  var transactionNum: Int = 1
  // контекст после инициализации
  var initTestContext: TestContext = null
  var countError: Int = 0
  var requestsCount: Int = 0
  var time: Long = 0
  var sb: Long = 0
  var rb: Long = 0
  var topCountError: Int = 0
  var topRequestsCount: Int = 0
  var topTime: Long = 0
  var topSb: Long = 0
  var topRb: Long = 0
  var context: ActorContext = null
  var countPass: Int = 0
  var workerLocal:ActorRef[DataWorker.Command] = null
  var workerDistributed: ActorRef[DataWorker.Command] = null
  var stopped: Boolean = false
  // "переоткрыть" пользовательскую сессию
  var reOpen: Boolean = false
  /**
   * Marks this script and each enclosing script as stopped, passing reOpen up the chain.
   */
  def stop(reOpen: Boolean = false):Unit = {
    this.reOpen = reOpen
    stopped = true
    topScript.foreach(_.__h.stop(reOpen))
  }

  /**
   * An error stat goes to countError and errors, and any other stat goes to requestsCount. sb, rb
   * and time are added in both cases. With stopIfError, the run is stopped before the error is
   * recorded.
   */
  def addConnectorStat(s: ConnectorStat):Unit = {
    if(s.error) {
      if (scriptRunner.stopIfError) {
        stop()
        scriptRunner.client ! Client.Stopping("Остановка по ошибке: "+s.msg, true)
      }
      countError += 1
      errors += ((s"${s.id} ${showStep}", s.timeError, s.msg))
    }
    else
      requestsCount += 1
    sb += s.sb
    rb += s.rb
    time += s.time
    // Single stats are kept only when the runner has statRequests on.
    if (scriptRunner.statRequests){
      requests += s
    }
  }
  def addError(id: String, time: String, str: String):Unit = {
    if(scriptRunner.stopIfError) {
      stop()
      scriptRunner.client ! Client.Stopping(s"Остановка по ошибке: $str", true)
    }
    countError += 1
    errors += ((id, time, str))
  }

  /**
   * Reports success 1 and failure 0 when the pass had no errors, otherwise 0 and 1. addToTop runs
   * before clear so the pass is not lost from the totals.
   */
  def  scriptStat(startTime: Long, finishTime: Long, previousTransaction:String, id:String): ScriptStat = {
    addToTop(id)
    val ret =
      if (errors.isEmpty)
        ScriptStat(RequestStat(startTime, finishTime, 1, 0, previousTransaction, Nil, time, sb, rb), id, requests.toList.map(_.toRequestStat))
      else
        ScriptStat(RequestStat(startTime, finishTime, 0, 1, previousTransaction, errors.toList, time, sb, rb), id, requests.toList.map(_.toRequestStat))
    clear()
    ret
  }

  /**
   * With an enclosing script, folds the current pass into it and reports the outermost script's
   * totals; without one, folds the current pass into this script's own top counters, reports them
   * and resets them through topClear.
   */
  def scriptTopStat(startScript:Long, startTime: Long, name:String, id:String): ScriptStat ={
    val ret=topScript match {
      case Some(script) =>
        // все статистики в этом случае накапливаются в вышестоящем скрипте
        addToTop(id)
        clear()
        // The return skips topClear below, so this script's top counters stay as they are.
        return script.__h.scriptTopStat(startScript, startTime, name, id)
      case None =>
        topErrors ++= errors
        topRequests ++= requests
        topCountError += countError
        topRequestsCount += requestsCount
        topTime += time
        topSb+=sb
        topRb+=rb
        clear()
        if (topErrors.isEmpty)
          ScriptStat(RequestStat(startScript, startTime, 1, 0, name, Nil, topTime, topSb, topRb), id, topRequests.toList.map(_.toRequestStat))
        else
          ScriptStat(RequestStat(startScript, startTime, 0, 1, name, topErrors.toList, topTime, topSb, topRb), id, topRequests.toList.map(_.toRequestStat))
    }

    // ret already holds immutable lists made by toList, so clearing the buffers does not change
    // it.
    topClear()
    ret
  }

  def addToTop(id: String):Unit = {
    topScript match {
      case Some(script) =>
        script.__h.errors ++= errors
        script.__h.requests ++= requests
        script.__h.countError += countError
        script.__h.requestsCount += requestsCount
        script.__h.time += time
        script.__h.sb += sb
        script.__h.rb += rb
      case None =>
        topErrors ++= errors
        topRequests ++= requests
        topCountError += countError
        topRequestsCount += requestsCount
        topTime += time
        topSb+=sb
        topRb+=rb
    }
  }

  def clear():Unit = {
    errors.clear()
    requests.clear()
    countError = 0
    requestsCount = 0
    time = 0
    sb = 0
    rb = 0
  }

  /**
   * In the nested case this resets the enclosing script's current-pass counters, not its top
   * counters.
   */
  def topClear():Unit = {
    topScript match {
      case Some(script) =>
        script.__h.errors.clear()
        script.__h.requests.clear()
        script.__h.countError = 0
        script.__h.requestsCount = 0
        script.__h.time = 0
        script.__h.sb = 0
        script.__h.rb = 0
      case None =>
        topErrors.clear()
        topRequests.clear()
        topCountError = 0
        topRequestsCount = 0
        topTime = 0
        topSb = 0
        topRb = 0
    }
  }

  def nextInitStep(): Unit = stepsInit.nextInitStep()

  def scriptStep: Int = stepsLoad.scriptStep

  /**
   * While the runner is in INIT, the init step position is shown as well.
   */
  def showStep: String = if (scriptRunner.state == scriptRunner.INIT) {
    s"скрипт '${scr.name}' шаг ${stepsLoad.showStep}, шаг инициализации ${stepsInit.showStep}"
  } else
    s"скрипт '${scr.name}' шаг ${stepsLoad.showStep}"

  def isLoadStepsEnd: Boolean = gotoEnd || stepsLoad.isLoadStepsEnd

  def isInitStepsEnd: Boolean = stepsInit.isInitStepsEnd
  var _stay=false
  /**
   * A set _stay swallows exactly one advance, so the iterator stays on the same step. Before
   * moving, the current transaction, script name and script are saved as the previous ones for
   * isBeginNewTransaction.
   */
  def nextLoadStep(): Unit = {
    if (_stay){
      _stay=false
      return
    }
    val (previousTransaction, previousScriptName, previousScript)=tripl
    this.previousTransaction = previousTransaction
    this.previousScriptName = previousScriptName
    this.previousScript = previousScript
    stepsLoad.nextLoadStep()
  }

  def hierarchy:List[String]= stepsLoad.hierarchy
  /**
   * A null from stepsLoad falls back to this script's own name and object.
   */
  def tripl: (String, String, Script) = stepsLoad.tripl match {
    case null => (scr.name,scr.name,scr)
    case x => x
  }

  def transactionName: String = stepsLoad.transactionName match {
    case null => scr.name
    case x => x
  }

  def scriptName:String = stepsLoad.scriptName match {
    case null => scr.name
    case x=>x
  }

  def currentScript: Script = stepsLoad.currentScript match {
    case null => scr
    case x => x
  }

  /**
   * Right after start, previousTransaction is "", so any nonempty transaction name counts as new.
   */
  def isBeginNewTransaction: Boolean =previousTransaction != transactionName

  def coLoad: OTRequest = stepsLoad.coLoad

  def coInit: OTRequest = stepsInit.coInit

  var curRange:Long=0

  /**
   * A missing context gets a fresh TestContextImpl. Both iterators are built with scr as the given
   * Script.
   */
  def build(topScript: Option[Script]=None, _tc:TestContext=null, _ic:TestContext=null):Unit = {
    this.topScript = topScript
    scr.tc = if (_tc == null) TestContextImpl(() => scr.__log) else _tc
    scr.__h.initTestContext= if (_ic == null) TestContextImpl(() => scr.__log) else _ic
    stepsInit = _Load.build(scr.init)(using scr)
    stepsLoad = _Load.build(scr.load)(using scr)
  }
  /**
   * число запусков транзакции в количестве скриптов
   *
   * @param name имя транзакции
   * @return число запусков
   */
  def transactionCount(name: String): Int = {
    // Rebuilds, which clears topScript and replaces the contexts, then walks every load step. Each
    // run of consecutive steps with the name counts once: A, A, B, A gives 2.
    build()
    stepsLoad._start(scriptRunner)
    var count = 0
    var counted = false
    while (!isLoadStepsEnd) {
      if (transactionName == name) {
        if (!counted) {
          count += 1
          counted = true
        }
      } else counted = false
      nextLoadStep()
    }
    count
  }

  def setGotoEnd():Unit = {
    gotoEnd=true
    topScript.foreach(_.__h.setGotoEnd())
  }
  /**
   * Needs build and _start first. Copies the post-init variables into tc so each run starts from
   * them, and drops any previous response.
   */
  def start():Unit = {
    previousTransaction=""
    previousScriptName=scr.name
    previousScript=scr
    gotoEnd = false
    stopped = false
    scr.tc.asInstanceOf[TestContextImpl]._variables = MapExt.clone(initTestContext.variables)
    scr.tc.asInstanceOf[TestContextImpl].responseClear()
    stepsLoad._start(scriptRunner)
    stepsInit._start(scriptRunner)
  }

  /**
   * Restarts only the load iterator; counters and context are kept.
   */
  def subStart():Unit = {
    previousTransaction = ""
    previousScriptName = scr.name
    previousScript = scr
    stepsLoad.subStart()
  }

  def _start(scriptRunner: Scripter):Unit = {
    this.scriptRunner = scriptRunner
    previousTransaction = ""
    previousScriptName = scr.name
    previousScript = scr
    stepsLoad._start(scriptRunner)
    stepsInit._start(scriptRunner)
  }

  def finish():Unit = {
    scr.tc.asInstanceOf[TestContextImpl].responseClear()
  }

  /**
   * Saves the current variables as the init context, the reverse of the copy made in start.
   */
  def stoppedInit():Unit = {
    initTestContext.asInstanceOf[TestContextImpl]._variables=MapExt.clone(scr.tc.variables)
    stepsLoad._stoppedInit()
  }

  def _stoppedInit():Unit = stepsLoad._stoppedInit()

}
