/*
 * Coordinates a distributed load test from one actor whose state lives entirely in the fields of
 * this object, so helpers and message handlers read and write the same variables. `apply` sets up
 * timers that find tester nodes through the receptionist and poll the data sources. When both are
 * ready, `run` asks every node for its `Weight`, and `install` builds the scenario by reflection
 * and works out how many virtual users each script gets. `LetGo` then sends `PrepareTesters` to
 * the nodes one after another, with each `AllTestersOpened` triggering the next node, and the last
 * one sends `RunTest`. `MinuteStats` folds the queued `ScriptStat`s into reports, and `NextStep`
 * timers advance the step factor `k`. A probe run with one user per script comes first; its
 * `BeenResetNode` causes a second `install` that sizes the real test.
 */
package io.ot

import io.ot.TestersNode.NodeCommand
import io.ot.api.exception.ActionException
import io.ot.Library._
import io.ot.api.CheckLag
import io.ot.monitor.TestMonitor
import io.ot.stats._
import io.ot.stats.writer.UserEndMessage
import io.utils.{DefaultClock, LogColors, Util}
import org.apache.pekko.actor.typed.scaladsl.{ActorContext, Behaviors}
import org.apache.pekko.actor.typed.scaladsl.adapter._
import org.apache.pekko.actor.typed.{ActorRef, Behavior, DispatcherSelector}
import org.apache.pekko.actor.Props
import org.apache.pekko.actor.typed.receptionist.Receptionist
import org.apache.pekko.util.Timeout
import org.slf4j.Logger

import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import scala.collection.mutable
import scala.collection.mutable.SortedMap
import scala.concurrent.duration._
import scala.util.{Failure, Success}

object Client {

  /**
   * Messages the Client behavior handles itself: timer keys, self-sent triggers and adapted
   * replies.
   */
  sealed trait Event

  /**
   * Messages that tester nodes and helper actors send to `responseAdapter`; they reach the
   * behavior wrapped in `ServiceResponse` and are serializable so they can cross the cluster.
   */
  sealed trait ClientCommand extends CborSerializable

  /**
   * Wrapper made by `responseAdapter`, which lets node replies enter the `Event` protocol.
   */
  case class ServiceResponse(result: ClientCommand) extends Event

  /**
   * Receptionist listing wrapped by `listingResponseAdapter`; only listings for
   * `App.TestServiceKey` are matched.
   */
  case class ListingResponse(listing: Receptionist.Listing) extends Event

  /**
   * Reply to one `GetWeight` ask; `None` means the ask failed, and it still counts toward
   * `nodesNumber` so waiting can finish.
   */
  case class AdaptedWeight(weight: Option[Weight]) extends Event

  /**
   * Self-sent by `install` and `doNextStep`; starts preparing the virtual users of the current
   * step on the first node.
   */
  case object LetGo extends Event

  /**
   * Timer key marking the end of a step; the handler cancels the timer, so each scheduling fires
   * once.
   */
  case object NextStep extends Event

  /**
   * Reply from a node that has finished resetting; once every node in `startedNodes` has answered,
   * the probe path reinstalls and the real path ends the test.
   */
  final case class BeenResetNode(node: ActorRef[NodeCommand]) extends ClientCommand

  /**
   * Probe result for one script; the largest ratio across reports is kept, and its ceiling becomes
   * that script's user count.
   */
  final case class NeedTesters(scriptName: String, ratio: Double) extends ClientCommand

  /**
   * Final reply from a node; each tuple is (family, type, request, ref) and is later closed
   * through `dataProxies(family)`.
   */
  final case class TestFinish(node: ActorRef[NodeCommand], ds: Set[(String, String, String, ActorRef[DataSourceService.Response])]) extends ClientCommand

  /**
   * Handling it logs the wrapped error and stops the whole Client behavior, whether or not the
   * monitor window is open.
   */
  final case class BuildErrorStopTest(node: ActorRef[NodeCommand], var ex: Throwable) extends ClientCommand {
    // wrap the cause so that it carries a stack trace from here
    try throw ActionException("Open Error", ex)
    catch {
      case e: Throwable => ex = e
    }
  }

  /**
   * `crash` true logs the message as an error and sets `existsError`, so the exit status becomes
   * 1.
   */
  final case class Stopping(message: String, crash: Boolean) extends ClientCommand

  /**
   * Aggregate for one transaction plus per-request aggregates sorted by request name;
   * `requestStat` is mutable and `foldStats` merges into it in place.
   */
  final case class TransactionStatData(transactionStatData: StatData, requestStat: SortedMap[String, StatData])

  /**
   * Times (mean, deviation, min, max and the `proc` values) are in milliseconds, because
   * `seqRequestStat` divides nanoseconds by 1e6; `start` and `finish` stay in `nanoTime` units,
   * and `proc` is keyed by the percentile number as a string.
   */
  final case class StatData(name: String, sb: Long, rb: Long, mean: Double, deviation: Double, min: Double, max: Double, proc: Map[String, Double], count: Int, countError: Int, errors: List[(String, String, String)], start: Long, finish: Long)

  /**
   * One run of a transaction: the overall `RequestStat` and those of its requests, queued per
   * transaction name in `scriptStats`.
   */
  final case class ScriptStat(transactionStat: RequestStat, id: String, requests: List[RequestStat]) extends ClientCommand

  /**
   * `time` is in nanoseconds; `taken` is mutable and set once the entry's counts have gone into a
   * period report, so they are not counted twice.
   */
  final case class RequestStat(start: Long, finish: Long, requestsCount: Int, countError: Int, name: String, errors: List[(String, String, String)], time: Long, sb: Long, rb: Long, var taken: Boolean = false)

  /**
   * `start` is a `nanoTime` value that `clock.nanoToMillis` turns into a timestamp for the stats
   * engine.
   */
  final case class TesterStarted(start: Long) extends ClientCommand

  case object StoppedTester extends ClientCommand

  /**
   * `tl` is the latest lag for the queue at `url`; it overwrites the previous value in
   * `kafkaLags`.
   */
  final case class KafkaLagReply(url: String, tl: Long) extends ClientCommand

  /**
   * `value` is this node's share of `totalWeight`; `ping` is filled in by `run` with the ask round
   * trip in nanoseconds.
   */
  final case class Weight(node: ActorRef[TestersNode.NodeCommand], value: Double, host: String, var ping: Long = 0) extends ClientCommand

  /**
   * Sent when a node has opened its share; `testersNum` is added to `startedTesters` only when
   * users are not run immediately.
   */
  final case class AllTestersOpened(node: org.apache.pekko.actor.typed.ActorRef[TestersNode.NodeCommand], testersNum: Int, start: Long) extends ClientCommand

  /**
   * The cause is rethrown unchanged, so `ex` keeps the same object; only a null `ex` is replaced,
   * by the `NullPointerException` that throwing null raises.
   */
  final case class OpenFailure(var ex: Throwable, node: org.apache.pekko.actor.typed.ActorRef[TestersNode.NodeCommand]) extends ClientCommand {
    try throw ex
    catch {
      case e: Throwable => ex = e
    }
  }

  /**
   * Wrapped like `BuildErrorStopTest`; because `getCauseName` walks to the root cause, the wrapper
   * does not change the key under which `addTesterErrors` counts it.
   */
  final case class TestFailure(var ex: Throwable, node: ActorRef[NodeCommand]) extends ClientCommand {
    try throw ActionException("TestFailure", ex)
    catch {
      case e: Throwable => ex = e
    }
  }

  /**
   * Asks for lag monitoring of `url`; at most one `KafkaLagMonitor` is created per url.
   */
  final case class KafkaQueue(url: String) extends ClientCommand

  /**
   * Timer key for node discovery; the handler cancels it, and it is re-armed as a single timer
   * only while no node is listed.
   */
  case object Tick extends Event

  /**
   * Fixed one-second timer that polls every data-source family until `ready` is empty.
   */
  case object TickData extends Event

  case object StopTest extends Event

  case object StopCluster extends Event

  /**
   * Fires every `statPeriod` once the first real (non-probe) virtual user starts, and is cancelled
   * when the test finishes.
   */
  case object MinuteStats extends Event

  /**
   * Ready to work test scenario
   */
  case class Ready(family: String) extends Event

  /**
   * Taken from the actor context in `apply`; the `Stopping` handler logs through it.
   */
  var log: Logger = _
  /**
   * Gates every `TestMonitor` call, so the run also works without the window.
   */
  var showTestMonitor = false
  /**
   * The HTML report is built at the end only when this is true and a stats engine exists.
   */
  var needReport = false

  /**
   * Failures to open or run virtual users, keyed by root-cause name from `getCauseName`, with how
   * many users hit each.
   */
  val testersError = mutable.Map[String, Int]()

  /**
   * Pending `ScriptStat`s per transaction name, trimmed to about 100 entries once they have been
   * counted.
   */
  val scriptStats = mutable.Map[String, mutable.Queue[ScriptStat]]()
  /**
   * Probe ratio per script name; `install` turns it into user counts after the probe.
   */
  val probeResults = mutable.Map[String, Double]()
  /**
   * Classic actors polling Kafka lag, one per url, closed and cleared at the end of a real run.
   */
  val kafkaLagMonitors = mutable.Map[String, org.apache.pekko.actor.ActorRef]()
  /**
   * Latest lag per url; `report` logs them, and their sum is drawn for the "All Scenario" series.
   */
  val kafkaLags = mutable.SortedMap[String, Long]()

  /**
   * Stats of the last fold, rebuilt from scratch by every `foldStats`; it also gets an "All
   * Scenario" row when any transaction had hits.
   */
  val rep = mutable.SortedMap[String, TransactionStatData]()
  /**
   * Stats summed over every fold of the run; they are cleared when the probe ends, so only the
   * real test accumulates here.
   */
  val totalRep = mutable.SortedMap[String, TransactionStatData]()
  val allTransactionsName = "All Scenario"
  /**
   * Running sum over the transactions of the current fold pass; it is reset whenever `rep` is
   * empty at the start of merging.
   */
  var allTransactions: TransactionStatData = _

  /**
   * Total virtual users of one step before the factor `k` is applied.
   */
  var _baseTestersNum = 0

  /**
   * Chart titles, replaced in `install` by ones built from the first four configured percentiles.
   */
  var proc0Name = "Percentile 0"
  var proc1Name = "Percentile 1"
  var proc2Name = "Percentile 2"
  var proc3Name = "Percentile 3"
  var percName: List[String] = _

  /**
   * Users of the current step not yet assigned to a node; the last node takes whatever remains, so
   * rounding loses none.
   */
  var restTestersNum = 0

  /**
   * User count per script name; null tells `install` to compute it again, as happens after the
   * probe.
   */
  var testersDistribution: scala.collection.immutable.Map[String, Int] = _

  /**
   * Counts the failure under its root-cause name, e.g. two `IOException("refused")` failures in
   * different wrappers give one key with count 2, and marks the run as having errors.
   */
  def addTesterErrors(ex: Throwable): Unit = {
    existsError = true
    val k = getCauseName(ex)
    testersError.get(k) match {
      case Some(v) => testersError += k -> (v + 1)
      case None =>    testersError += k -> 1
    }

    // The monitor table is rebuilt from the whole map, so counts shown for earlier keys stay
    // current.
    if (showTestMonitor) {
      TestMonitor.setText(TestMonitor.viewErrorTesters, numTestersError.toString)
      TestMonitor.errorTestersRecs.clear()
      testersError.foreach {p =>
        TestMonitor.errorTestersRecs.add(TestMonitor.ErrorTestersRec(p._1, p._2))
      }
    }
  }

  /**
   * Loading the profile, creating the reply adapter and setting up Influx happen only on the first
   * `install`.
   */
  var firstTime = true

  /**
   * Whether this process has already spawned and registered its own `TestersNode`.
   */
  var registred = false

  /**
   * Drives the process exit code through `status`, and the error or warning level of the stop
   * message.
   */
  var existsError = false
  var stopMessage = ""

  /**
   * `influxWriter` is spawned only when the config enables Influx, so every write checks
   * `isInfluxSet` first.
   */
  var isInfluxSet = false
  var influxWriter: ActorRef[InfluxWriter.InfluxCommand] = _
  /**
   * A zero period means the `MinuteStats` timer is never started.
   */
  var statPeriod: FiniteDuration = 0.seconds

  /**
   * When set, the first transaction error stops all nodes and exits the JVM with status 1.
   */
  var exitIfError = false

  /**
   * Scenario class to instantiate; the values "stop" and "stopTest" make `run` send stop messages
   * instead of starting a test.
   */
  var className = ""
  var rps = 0.0
  /**
   * Data-source families not yet confirmed; `run` is not called while any remain.
   */
  val ready = mutable.Set[String]()
  /**
   * Forced false during the probe, so probe users always wait for `RunTest`.
   */
  var runImmediately = false
  var statStarted = false // statPeriod timer not started
  /**
   * Counts `AdaptedWeight` replies, successful or not, against `nodesNumber`, the number of nodes
   * asked.
   */
  var countNodesWaitWeights = 0
  var nodesNumber = 0
  /**
   * Collected in reverse order of arrival; the head gets the first `PrepareTesters` of each step.
   */
  var weights: List[Weight] = _
  /**
   * Nodes sent `PrepareTesters`; each `BeenResetNode` removes one, and an empty list means all
   * nodes have reset.
   */
  var startedNodes = List.empty[ActorRef[TestersNode.NodeCommand]]
  /**
   * Together with `nextStep`, decides the case where a step timer fires before every node has
   * opened its users; the step is then taken when the last node reports.
   */
  var allTestersOpened = false
  var nextStep = false
  /**
   * Counts down as nodes report `AllTestersOpened`; at 1, the reporting node is the last of the
   * step.
   */
  var countNodesWaitOpen = 0
  /**
   * Nodes that get `RunTest` and the stop messages; during the probe this is narrowed to the
   * single probe node.
   */
  var listings: Set[ActorRef[TestersNode.NodeCommand]] = _
  /**
   * Nodes still waiting for their `PrepareTesters` in the current step.
   */
  var restWeights: List[Weight] = _
  /**
   * Index sent to the next prepared node; the first node of a step gets 0.
   */
  var curNodeNum = 0
  /**
   * Created once in `install`; it is the reply address in every `PrepareTesters`.
   */
  var responseAdapter: ActorRef[ClientCommand] = _
  /**
   * Start point for `durationNanos`, the chart's x axis and the elapsed time added to
   * `scenarioDuration`.
   */
  var startTest: Long = System.nanoTime()
  /**
   * Value of `startedTesters` when a step began, sent to nodes as the base for numbering their
   * users.
   */
  var startStartedTesters = 0
  var setBottom = false

  /**
   * Target rate per script name in requests per second; `totalWeight` and `totalLoad` are the sums
   * of node weights and of these rates.
   */
  var loadProfile: scala.collection.immutable.Map[String, Double] = _
  var totalWeight = 0.0
  var totalLoad = 0.0
  /**
   * Percentile levels; `install` reads four of them, so the list needs at least four entries.
   */
  var percentile: List[Int] = _
  var proc0 = ""
  var proc1 = ""
  var proc2 = ""
  var proc3 = ""
  var name = ""

  /**
   * Nodes still expected to send `TestFinish`; the final reporting runs when this reaches 0.
   */
  var countNodesGetResponse = 0

  /**
   * Data-source registrations gathered from `TestFinish` replies and closed after a real run.
   */
  val ds = mutable.Set[(String, String, String, ActorRef[DataSourceService.Response])]()

  var description = ""

  var stepsNumber = 0
  var stepNumber = 0
  var stepDuration: FiniteDuration = 0.seconds
  var lastStepDuration: FiniteDuration = 0.seconds
  var firstStepDuration: FiniteDuration = 0.seconds
  var stress = false

  /**
   * Multipliers of `baseTestersNum`: `startK` for the first step, `stepK` for each later one.
   */
  var startK = 1
  var stepK = 1

  var probe = true // if true then probe before test

  /**
   * A negative throttle makes `install` estimate opening time from the script's rate instead of
   * from the throttle.
   */
  var openThrottle: FiniteDuration = 10.millis

  /**
   * Factor applied to the base user count: 1 during the probe, `startK` in step 0 and `stepK`
   * afterwards, e.g. startK 3 and stepK 2 add 3×base users, then 2×base per step.
   */
  @inline
  def k: Int = {
    if(probe) 1 else
    if(stepNumber == 0) startK else stepK
  }

  /**
   * Set only when the scenario object is also a `Threshold`; any cause it records stops the test.
   */
  var treshold: Threshold = _

  def numTestersError: Int = {
    testersError.values.sum
  }

  /**
   * E.g. with `stepsNumber` 3, true when `stepNumber` is 2.
   */
  def lastStep: Boolean = stepNumber == (stepsNumber - 1)

  /**
   * Blocks repeated `stopTest` sends and any further `doNextStep` once stopping began; `install`
   * resets it.
   */
  var stopping = false

  var _stoppedTesters = 0
  var _startedTesters = 0

  def startedTesters: Int = _startedTesters

  /**
   * Every change updates the monitor and writes the new count to Influx.
   */
  def startedTesters_=(v: Int): Unit = {
    _startedTesters = v

    if (showTestMonitor) TestMonitor.setText(TestMonitor.viewStartedTesters, v.toString)

    writeTestersToInflux(v)
  }

  def stoppedTesters: Int = _stoppedTesters

  /**
   * Users started but not yet stopped, as counted from node messages.
   */
  @inline
  def workingTesters: Int = startedTesters - stoppedTesters

  def stoppedTesters_=(v: Int): Unit = {
    _stoppedTesters = v

    if (showTestMonitor) TestMonitor.setText(TestMonitor.viewFinishTesters, v.toString)
  }

  /**
   * The node on port 25251 spawns its own `TestService` at setup and looks for nodes every second
   * instead of every ten.
   */
  def clientNode: Boolean = port == 25251

  def isThereScenario: Boolean = !className.isEmpty || !testName.isEmpty

  def baseTestersNum: Int = _baseTestersNum

  def baseTestersNum_=(v: Int): Unit = _baseTestersNum = v

  /**
   * Clearing both names makes `isThereScenario` false, so `runScenario` does nothing until a new
   * scenario is set.
   */
  def clean(): Unit = {
    className = ""
    testName = ""
    stopMessage = ""
    existsError = false
  }

  val rand = new scala.util.Random

  /**
   * Expected length in minutes; the monitor shifts its chart once elapsed time passes it.
   */
  var scenarioDuration = 0.0

  private def durationMinutes: Double = durationNanos() / 1000000000.0 / 60
  private def durationNanos(): Long =  System.nanoTime() - startTest

  var statDeviation = false

  /**
   * Merges two aggregates weighted by their hit counts, e.g. mean 10 ms over 3 hits and 20 ms over
   * 1 hit give (30+20)/4 = 12.5 ms; deviation and percentiles use the same weights. Percentile
   * keys found only in `a` are dropped, and keys only in `b` take `b`'s value. Callers pass only
   * aggregates with at least one hit, so `count` is positive.
   */
  def addStatData(a: StatData, b: StatData): StatData = {
    val ac = a.count + a.countError
    val bc = b.count + b.countError
    val count = ac + bc
    val pr = b.proc.map { case (k, bv) =>
      val d = a.proc.get(k) match {
        case Some(av) => (av * ac + bv * bc) / count
        case None => bv
      }
      k -> d
    }
    StatData(a.name, a.sb + b.sb, a.rb + b.rb,
      (a.mean * ac + b.mean * bc) / count,
      (a.deviation * ac + b.deviation * bc) / count,
      Math.min(a.min, b.min), Math.max(a.max, b.max),
      pr,
      a.count + b.count,
      a.countError + b.countError,
      a.errors ++ b.errors,
      Math.min(a.start, b.start), Math.max(a.finish, b.finish)
    )
  }

  /**
   * Walks to the innermost cause, e.g. an `ActionException` wrapping `IOException("x")` gives
   * "java.io.IOException - x".
   */
  def getCauseName(ex: Throwable): String = {
    if (ex.getCause != null) getCauseName(ex.getCause) else ex.getClass.getName + " - " + ex.getMessage
  }

  /**
   * Rebuilds `rep` for the latest period and merges that period into `totalRep`. The outer
   * `seqRequestStat` pass goes over `scriptStats` per transaction and hands each transaction's
   * request entries to a second pass that aggregates per request name. The untaken entries are
   * marked taken along the way, so the next fold counts only new hits.
   */
  def foldStats(log: Logger): Unit = {

    rep.clear()
    val getScriptStat = (i: ScriptStat) => i.transactionStat

    // Groups the requests of one `ScriptStat` by name; copies take the parent's `taken` flag as it
    // is now, before the outer loop marks the parent.
    val beforeScriptStat = (i: ScriptStat, requestStats: mutable.Map[String, mutable.Queue[RequestStat]]) => {
      i.requests.foreach {stat =>
        requestStats.get(stat.name) match {
          case Some(q) => q += stat.copy(taken = i.transactionStat.taken)
          case None => requestStats += stat.name -> mutable.Queue(stat)
        }
      }
    }

    // Receives one transaction's aggregate `b` and its grouped requests, then merges them into
    // `rep`, `allTransactions` and both `totalRep` rows.
    val afterScriptStat: (StatData, mutable.Map[String, mutable.Queue[RequestStat]]) => Unit = (b, requestStats) => {
      val requests = mutable.SortedMap[String, StatData]()

      seqRequestStat(requestStats,
        (a: RequestStat) => a,
        (_, _) => (),
        (stat, _) =>
          requests.get(stat.name) match {
            case Some(a) => requests += stat.name -> addStatData(a, stat)
            case None => requests += stat.name -> stat
          },
        _ => ()
      )

      // An empty `rep` means this is the first transaction of the pass, so `allTransactions`
      // restarts from it; `rep` is filled only after this check.
      if (!rep.isEmpty) {
        requests.foreach { case (_, stat) =>
          val m = allTransactions.requestStat
          m.get(stat.name) match {
            case Some(a) => m += stat.name -> addStatData(a, stat)
            case None => m += stat.name -> stat
          }
        }
        allTransactions = TransactionStatData(addStatData(allTransactions.transactionStatData, b), allTransactions.requestStat)
      } else
        // `copy` with the name as first argument renames the aggregate to "All Scenario".
        allTransactions = TransactionStatData(b.copy(allTransactionsName), requests.clone())
      // Each map gets its own clone because the later merges change `requestStat` maps in place; a
      // shared map would add the same requests into several rows.
      rep += b.name -> TransactionStatData(b, requests.clone())

      // report for all scenario
      totalRep.get(b.name) match {
        case None =>
          totalRep += b.name -> TransactionStatData(b, requests.clone())
        case Some(a) =>
          val m = a.requestStat
          requests.foreach { case (_, stat) =>
            m.get(stat.name) match {
              case Some(x) => m += stat.name -> addStatData(x, stat)
              case None => m += stat.name -> stat
            }
          }
          totalRep += b.name -> TransactionStatData(addStatData(a.transactionStatData, b), m)
      }
      // The run-wide "All Scenario" row merges every transaction of every period.
      totalRep.get(allTransactionsName) match {
        case None =>
          totalRep += allTransactionsName -> TransactionStatData(b.copy(allTransactionsName), requests.clone())
        case Some(a) =>
          val m = a.requestStat
          requests.foreach { case (_, stat) =>
            m.get(stat.name) match {
              case Some(x) => m += stat.name -> addStatData(x, stat)
              case None => m += stat.name -> stat
            }
          }
          totalRep += allTransactionsName -> TransactionStatData(addStatData(a.transactionStatData, b), m)
      }

    }

    seqRequestStat(scriptStats,
      getScriptStat,
      beforeScriptStat,
      afterScriptStat,
      _ => if (rep.nonEmpty) rep += allTransactionsName -> allTransactions
    )
  }

  /**
   * For each key's queue, computes min, max, mean, percentiles and the optional deviation over all
   * queued entries, but sums counts, bytes and errors only from untaken entries. It calls
   * `beforeScriptStat` per entry and `afterScriptStat` once per key with hits, then calls
   * `finishScenario` once at the end.
   */
  private def seqRequestStat[T](stats: mutable.Map[String, mutable.Queue[T]],
      getScriptStat: T => RequestStat,
      beforeScriptStat: (T, mutable.Map[String, mutable.Queue[RequestStat]]) => Unit,
      afterScriptStat: (StatData, mutable.Map[String, mutable.Queue[RequestStat]]) => Unit,
      finishScenario: Unit => Unit
  ): Unit = {

    stats.foreach { case (transactionName, d) =>
      val requestStats = mutable.Map[String, mutable.Queue[RequestStat]]()
      val ar = mutable.ArrayBuffer[Long]()
      var sb, rb = 0L
      val msgs = mutable.Buffer[(String, String, String)]()
      var start, finish = 0L
      var count = 0
      var countError = 0
      // A `_min` of 0 means no sample seen yet, so the first time sets it.
      var _min, _max = 0.0 ; var _sum = 0L

      d.foreach {rs =>
        beforeScriptStat(rs, requestStats)

        val v = getScriptStat(rs)
        if (_max < v.time) {
          _max = v.time
        }
        if (_min == 0 || _min > v.time) _min = v.time
        _sum += v.time
        // Samples are kept only when percentiles are wanted.
        if (percentile.nonEmpty) ar += v.time

        // Counts, bytes, errors and start/finish come only from entries not yet marked taken, while
        // the time figures above use every queued entry. Marking them taken keeps the next period
        // from counting the same hits again.
        if (!v.taken) {
          v.taken = true
          sb = sb + v.sb
          rb = rb + v.rb
          if (v.errors.nonEmpty) {
            msgs ++= v.errors
          }
          // `start` comes from the first untaken entry in queue order, and `finish` from the last.
          if (start == 0) start = v.start
          finish = v.finish

          count += v.requestsCount
          countError += v.countError
        }
      }
      // Keys whose entries were all taken earlier produce no aggregate for this period.
      if (count + countError != 0) {
        var prc = scala.collection.immutable.Map.empty[String, Double]

        // Nanoseconds to milliseconds.
        val sum = _sum.toDouble / 1000000
        val min = _min.toDouble / 1000000
        val max = _max.toDouble / 1000000
        // The mean divides by every queued entry, including ones taken in earlier periods.
        val mean = sum / d.size
        var deviation = 0.0

        if (_sum > 0) {
          val sar = ar.sorted

          // Nearest rank: the percentile is the ceil(n * q / 100)-th smallest time, e.g. n = 101
          // and q = 90 give the 91st (index 90); a single sample is every percentile, q = 0 the min.
          prc = percentile.map(q => (q, (Math.ceil(d.size.toDouble * q / 100).toInt - 1).max(0)))
            .filter{case (_, v) => v < sar.size}
            .map{case (k, v) => (k.toString, sar(v).toDouble / 1000000)}.toMap

          // Population deviation: the mean squared distance from `mean`, divided by n rather than
          // n−1.
          if (statDeviation) {
            val sum_2 = d.map(i => {
              val v = getScriptStat(i)

              val d = v.time.toDouble / 1000000 - mean
              d * d
            }).sum

            val mean2 = sum_2 / d.size

            deviation = Math.sqrt(mean2)
          }
        }

        afterScriptStat(StatData(transactionName, sb, rb, mean, deviation, min, max, prc, count, countError, msgs.toList, start, finish), requestStats)
      }
      finish
    }
    finishScenario(())
  }

  /**
   * One step lasting `testDuration`, e.g. 30 minutes gives `scenarioDuration` 30; users are added
   * only at the start.
   */
  def setUpRel(s: Rel): Scenario = {
    stepsNumber = 1
    stepDuration = s.testDuration

    scenarioDuration = (stepDuration.toNanos / 1000000000.0) / 60 * stepsNumber

    startK = s.startK
    // `assert(false, …)` throws `AssertionError`, which `install`'s catch turns into a failed
    // start.
    if (startK < 1) assert(assertion = false, "The multiplication factor of the starting number of virtual users must be greater than 1")
    stepK = 1 // not multiplied

    s.scenario()
  }

  /**
   * E.g. 4 steps of 5 minutes with a 10-minute last step give 5×3 + 10 = 25 minutes.
   */
  def setUpMax(s: Max): Scenario = {
    stepsNumber = s.stepsNumber
    stepDuration = s.stepDuration
    lastStepDuration = s.lastStepDuration

    scenarioDuration =
      // `toMinutes` truncates, so a last step under a minute counts as absent and every step gets
      // `stepDuration`.
      if (lastStepDuration.toMinutes == 0) {
        (stepDuration.toNanos / 1000000000.0) / 60 * stepsNumber
      } else {
        (stepDuration.toNanos / 1000000000.0) / 60 * (stepsNumber - 1) + (lastStepDuration.toNanos / 1000000000.0) / 60
      }

    startK = s.startK
    if (startK < 1) assert(assertion = false, "The multiplication factor of the starting number of virtual users must be greater than 1")

    stepK = s.stepK
    if (stepK < 1) assert(assertion = false, "The multiplication factor of step virtual users must be greater than 1")

    s.scenario()
  }

  /**
   * Always three steps; e.g. first 2, step 5 and last 3 minutes give 10. With no first step, two
   * middle steps plus the last step are counted.
   */
  def setUpStress(s: Stress): Scenario = {
    stepsNumber = 3
    stress = true
    stepDuration = s.stepDuration
    lastStepDuration = s.lastStepDuration
    firstStepDuration = s.firstStepDuration

    scenarioDuration =
      if (lastStepDuration.toMinutes ==0 && firstStepDuration.toMinutes == 0) {
        (stepDuration.toNanos / 1000000000.0) / 60 * stepsNumber
      } else
      if (firstStepDuration.toMinutes == 0) {
        (stepDuration.toNanos / 1000000000.0) / 60 * (stepsNumber - 1) + (lastStepDuration.toNanos / 1000000000.0) / 60
      } else {
        (lastStepDuration.toNanos / 1000000000.0) / 60 + (firstStepDuration.toNanos / 1000000000.0) / 60 + (stepDuration.toNanos / 1000000000.0) / 60
      }

    startK = s.startK
    if (startK < 1) assert(assertion = false, "The multiplication factor of the starting number of virtual users must be greater than 1")

    stepK = s.stepK
    if (stepK < 1) assert(assertion = false, "The multiplication factor of step virtual users must be greater than 1")

    s.scenario()
  }

  /**
   * Debug runs skip the probe and are expected to last one minute.
   */
  def setUpDebug(): Unit = {
    probe = false
    if (showTestMonitor) TestMonitor.buttonStop.setEnable(true)
    scenarioDuration = 1.minute.toNanos / 1000000000.0 / 60
  }

  /**
   * E.g. 95 gives "Percentile 95%".
   */
  def procTitle(i: Any): String = s"Percentile $i%"

  /**
   * Writes the user count as the "internal" transaction, with min, mean and max all equal to it.
   */
  def writeTestersToInflux(testers: Int): Unit = {
    if (isInfluxSet) {
      influxWriter ! InfluxWriter.Write(
        System.currentTimeMillis(), TimeUnit.MILLISECONDS,
        Map(
          "application" -> name,
          "transaction" -> "internal"
        ),
        Map(
          "startedT" -> testers, "endedT" -> 0,
          "meanAT" -> testers, "minAT" -> testers, "maxAT" -> testers
        )
      )
    }
  }

  /**
   * Builds the whole report in a buffer and logs it in one call; the `rep` parameter shadows the
   * field, and `testers` is shown only in the final form.
   */
  def report(log: Logger, rep: mutable.SortedMap[String, TransactionStatData], testers: Int, isFinal: Boolean = false): Unit = {
    val buf = new mutable.StringBuilder()

    var needRedrawLegend = false

    def loginfo(str: String): Unit = {
      buf.append(str).append("\n")
    }

    loginfo("==========================")
    if (isFinal)
      loginfo(s"${LogColors.LGREEN}The number of working(ed) virtual users $testers of '$name'${LogColors.LRESET}")
    else
      loginfo(s"${LogColors.LGREEN}The number of working(ed) virtual users $workingTesters of '$name'${LogColors.LRESET}")

    writeTestersToInflux(testers)

    // Minutes since `startTest`, used as the chart's x coordinate.
    val dur = durationMinutes

    if (!isFinal && showTestMonitor) TestMonitor.addWorkingTesters(dur)

    if (showTestMonitor) {
      if ((System.nanoTime() - startTest) / 1000000000.0 / 60 > scenarioDuration) TestMonitor.moveGraf()

    }

    // Rate is hits per second over the aggregate's span, e.g. 50 hits over 10,000 ms give 50 ×
    // (1000/10000) = 5 RPS.
    rep.foreach { case (_, TransactionStatData(StatData(transactionName, sb, rb, resp, dev, min, max, proc, count, countError, errors, start, finish), requestStat)) =>
        val interval = (finish - start) / 1000000.0 // to millis
        val rps = (count + countError) * (1000 / interval)

        val pr = mutable.SortedMap[String, Double]() ++ proc

        // Chart series are fed only for period reports, not for the final total.
        if (!isFinal && showTestMonitor) {

          val requests = requestStat.values.toList.map { x =>

            val interval = (x.finish - x.start) / 1000000.0 // to millis
            val rps = (x.count + x.countError) * (1000 / interval)

            val pr = mutable.SortedMap[String, Double]() ++ x.proc
            TestMonitor.ReportRec(x.name, rps, x.sb, x.rb, x.mean, x.deviation, x.min, x.max, pr, x.count, x.countError, x.errors)
          }

          // Any add returning true makes `addRequests` redraw the legend.
          if (TestMonitor.addRps(transactionName, dur, rps, requests)) needRedrawLegend = true
          if (TestMonitor.addSb(transactionName, dur, sb, requests)) needRedrawLegend = true
          if (TestMonitor.addRb(transactionName, dur, rb, requests)) needRedrawLegend = true
          if (TestMonitor.addResp(transactionName, dur, resp, requests)) needRedrawLegend = true

          if (TestMonitor.addProc0(transactionName, dur, proc, requests)) needRedrawLegend = true
          if (TestMonitor.addProc1(transactionName, dur, proc, requests)) needRedrawLegend = true
          if (TestMonitor.addProc2(transactionName, dur, proc, requests)) needRedrawLegend = true
          if (TestMonitor.addProc3(transactionName, dur, proc, requests)) needRedrawLegend = true

          if (TestMonitor.addMin(transactionName, dur, min, requests)) needRedrawLegend = true
          if (TestMonitor.addMax(transactionName, dur, max, requests)) needRedrawLegend = true
          if (TestMonitor.addDev(transactionName, dur, dev, requests)) needRedrawLegend = true

          // Error share in percent, e.g. 2 errors among 50 hits give 4.
          if (TestMonitor.addCountError(transactionName, dur, countError.toDouble / (count + countError) * 100, requests)) needRedrawLegend = true

          if (transactionName == allTransactionsName && kafkaLags.nonEmpty) {
            var allLag = 0L
            kafkaLags.foreach { case (_, value) =>
              allLag += value
            }
            if (TestMonitor.addLags(transactionName, dur, allLag, requests)) needRedrawLegend = true
          }

          TestMonitor.addRequests(transactionName, requests, dur, needRedrawLegend)
        }

        // Each Kafka lag goes to the stats engine as a response in group "Kafka lags" that starts
        // one period ago and lasts as many milliseconds as the lag count; the group ends at the
        // largest lag.
        if (transactionName == allTransactionsName && kafkaLags.nonEmpty) {
          var allLag = 0L
            val kStart = System.nanoTime() - statPeriod.toNanos

            val groups = List("Kafka lags")
            var max = 0L
            kafkaLags.foreach { case (url, value) =>
              allLag += value
              if (value > max) max = value
              if (statsEngine != null) statsEngine.logResponse(name, groups, url,
                  clock.nanoToMillis(kStart),
                  clock.nanoToMillis(kStart) + value,
                  OK, None, None
                )
            }

            val gb = GroupBlock(groups,
              clock.nanoToMillis(kStart),
              max.toInt,
              OK
            )
          statsEngine.logGroupEnd(name, gb, clock.nanoToMillis(kStart) + max)
        }
      val dmm = if (dev > 0)
        f"deviation $dev%.2f ms, min $min%.2f ms, max $max%.2f ms,"
      else f"min $min%.2f ms, max $max%.2f ms,"
      val d = if (resp == 0) ""
      else f", mean response time $resp%.2f ms$dmm"
      val b = if (sb == 0 && rb == 0) ""
      else s"sent $sb bytes and received $rb bytes,"
      val p = if (proc.isEmpty) ""
      else proc.toList.map(i => f"pr${i._1} = ${i._2}%.2f ms").mkString(" ", ", ", ",")
      // Rates under one per second are shown per hour, e.g. 0.5 RPS becomes 1800.00 RPH.
      val srps = if (rps < 1) f"${rps * 3600}%.2f RPH" else f"$rps%.2f RPS"
      if (countError > 0) {
        loginfo(f"${LogColors.LRED}'$transactionName%s' hit rate $srps,$b$d$p error rate ${countError.toDouble / (countError + count) * 100}, hits count ${count + countError} ${LogColors.LRESET}")
        // At most three error lines are printed, with "..." when there are more.
        val i = errors.take(3)
        i.foreach(e => loginfo(f"${LogColors.LRED}    ${e._1}, ${e._2} - ${e._3} ${LogColors.LRESET}"))
        if(errors.size > 3) loginfo(s"${LogColors.LRED} ... ${LogColors.LRESET}")
      } else
        loginfo(f"${LogColors.LGREEN}'$transactionName%s' hit rate $srps,$b$d$p total hits ${count + countError} ${LogColors.LRESET}")

      // Time fields are written only when a mean exists, byte fields only when any bytes moved,
      // and percentiles as fields like "pct95.0".
      if (isInfluxSet) {
        val fields = mutable.Map[String, Any]()
        if (resp != 0) {
          fields += "avg" -> resp
          fields += "max" -> max
          fields += "min" -> min
        }
        fields += "count" -> (count + countError)
        fields += "countError" -> countError
        if (sb != 0 || rb != 0) {
          fields += "sb" -> sb
          fields += "rb" -> rb
        }

        fields += "hit" -> rps

        proc.foreach { case (i, d) => fields += s"pct$i.0" -> d }

        fields += "statut" -> "all"

        influxWriter ! InfluxWriter.Write(
          System.currentTimeMillis(), TimeUnit.MILLISECONDS,
          Map(
            "application" -> name,
            "transaction" -> transactionName
          ),
          fields.toMap
        )
      }
    }

    // Lag points are timestamped one period back, to the start of the interval they describe.
    if (kafkaLags.nonEmpty) {
      val kafkaTime = System.currentTimeMillis() - statPeriod.toMillis
      loginfo(s"${LogColors.LGREEN}Kafka topic lags:${LogColors.LRESET}")
      kafkaLags.foreach { case (url, value) =>
        loginfo(s"${LogColors.LGREEN}$url - $value messages${LogColors.LRESET}")

        if (Client.isInfluxSet) {
          val fields = mutable.Map[String, Any]()
          fields += "lag" -> value

          influxWriter ! InfluxWriter.Write(kafkaTime, TimeUnit.MILLISECONDS,
            Map("application" -> name, "topic" -> url),
            fields.toMap
          )
        }
      }
    }

    // Reasons recorded by the threshold check are repeated in every later report.
    if (treshold != null && treshold.causes.nonEmpty) {
      treshold.causes.foreach(cause =>
        loginfo(f"${LogColors.LRED}Test stopping reason: $cause%s${LogColors.LRESET}")
      )
    }

    log.info(buf.toString())
  }

  /**
   * Script counts of the current step not yet given to a node; `distribute` takes from its head.
   */
  var listDistribution: List[(String, Int)] = _

  /**
   * Instantiates the scenario class and sets the step, timing and percentile fields from it. On
   * the first call it also loads the load profile, creates the reply adapter and sets up Influx.
   * It then computes the user split (one per script in the probe, otherwise from the probe
   * results) and sends `LetGo` to self. Any exception logs, resets the monitor and stops the
   * behavior, unless the monitor window is still open.
   */
  def install(ctx: ActorContext[Event]): Behavior[Event] = {
    try {
      stopping = false

      ctx.log.info(s"+++ Starting the calculation +++")

      configuration = SetUpStats.setUpGatlingConfiguration()
      val so = Class.forName(className).getDeclaredConstructor().newInstance()

      // Cases are tried in order, so an object matching an earlier type never reaches a later
      // case.
      val scenario = so match {
        case _: Script =>
          description = "debug scenario"
          setUpDebug()
          // A bare script runs as a debug scenario with one user and one request; its factory
          // creates a new instance of the class on each call.
          new DebugScenario {
            override val script: ScriptObj = () => Class.forName(Client.className).getDeclaredConstructor().newInstance().asInstanceOf[Script]
            override val testersNum: Int = 1
            override val requestsNum: Int = 1
            override def name: String = Client.className + " debug"
            override val openThrottle: FiniteDuration = 0.seconds
            override val runImmediately: Boolean = false
            override val statPeriod: FiniteDuration = 10.seconds
            override def rps: Double = Client.rps
          }
        case debug: DebugScenario =>
          description = "debug scenario"
          setUpDebug()
          debug
        case sc: Scenario => sc
        case max: Max =>
          description = "maximum finding scenario"
          setUpMax(max)
        case stress: Stress =>
          description = "stress scenario"
          setUpStress(stress)
        case rel: Rel =>
          description = "reliability test"
          setUpRel(rel)
        case x => throw ActionException("Undefined scenario type " + x)
      }
      name = scenario.name
      statDeviation = scenario.statDeviation

      // `percentile(3)` throws when fewer than four levels are configured, and the catch below
      // ends the start.
      percentile = Library.percentile

      proc0 = percentile.head.toString
      proc0Name = s"Percentile $proc0%"

      proc1 = percentile(1).toString
      proc1Name = s"Percentile $proc1%"

      proc2 = percentile(2).toString
      proc2Name = s"Percentile $proc2%"

      proc3 = percentile(3).toString
      proc3Name = s"Percentile $proc3%"

      percName = percentile.map{i => procTitle(i)}

      openThrottle = scenario.openThrottle

      val (statsEngine0, runId0) = SetUpStats.setUpStatsEngine(name, className, description, configuration, ctx)
      statsEngine = statsEngine0
      runId = runId0

      // The check is on the instantiated object `so`, not on the built scenario.
      if (so.isInstanceOf[Threshold]) {
        ctx.log.info("Threshold!")
        treshold = so.asInstanceOf[Threshold]
      }

      // `weights` must already be filled, which holds because `install` runs only after the weight
      // replies.
      if (firstTime) {
        loadProfile = readMatrix(scenario, ctx)

        totalWeight = weights.map(w => w.value).sum
        totalLoad = loadProfile.foldLeft(0.0) { (l, x) =>
          l + x._2
        }
      }

      if (probe)
        runImmediately = false
      else
        runImmediately = scenario.runImmediately

      statPeriod = scenario.statPeriod

      exitIfError = scenario.exitIfError

      // Probe: one user per script. Otherwise: the ceiling of each script's probe ratio, or 1 when
      // it reported nothing, e.g. ratio 2.3 gives 3.
      if (testersDistribution == null) {
        testersDistribution =
          if (probe) {
            baseTestersNum = loadProfile.size
            loadProfile.map{case (n, _) => n -> 1}
          } else {

            val firstRet = loadProfile.map { case (n, _) =>
              val r =
                probeResults.get(n) match {
                  case Some(v) => v.ceil.toInt
                  case None => 1
                }
              n -> r
            }

            val retSum = firstRet.values.sum
            // A scenario count of 0, or one not above what the probe needs, uses the probe counts;
            // a smaller nonzero count also logs a warning.
            if (scenario.testersNum == 0 || scenario.testersNum <= retSum) {
              if (scenario.testersNum < retSum)
                ctx.log.warn(s"The number of virtual users according to the scenario ${scenario.testersNum} is not enough for the given load!")

              baseTestersNum = retSum
              firstRet
            } else {
              baseTestersNum = scenario.testersNum
              var nu = scenario.testersNum - retSum
              var add = Math.ceil(nu.toDouble / loadProfile.size).toInt
              var i = 0

              val ret = mutable.Map[String, Int]()
              val sorted = loadProfile.toArray.sortBy(x => -x._2)
              sorted.foreach {case (name, _) =>

                if (i == loadProfile.size - 1) {
                  ret += name -> (nu + firstRet(name))
                } else {
                  nu = nu - add
                  // Clips an overshooting chunk, e.g. surplus 1 over 4 scripts gives 1, 0, 0, 0.
                  if (nu < 0) {
                    add += nu
                    nu = 0
                  }
                  i += 1
                  ret += name -> (add + firstRet(name))
                }

              }
              ret.toMap
            }
          }
      }

      if (firstTime) {
        firstTime = false

        if (!testersDistribution.isEmpty) {
          val msg = testersDistribution.toList.map{case (name, num) => s"$name: $num"}.mkString("\n")
          ctx.log.info(s"Distribution of virtual users by scripts: $msg")
        }

        responseAdapter = ctx.messageAdapter[ClientCommand](response => ServiceResponse(response))

        // Influx stays off unless `ot.influx.enable` is present and true.
        isInfluxSet = if (ctx.system.settings.config.hasPath("ot.influx.enable"))
          ctx.system.settings.config.getBoolean("ot.influx.enable")
        else false

        if (isInfluxSet) influxWriter = ctx.spawn(InfluxWriter(), "influxWriter", DispatcherSelector.blocking())
      }

      // The expected duration adds the time already used (the probe included), plus opening time:
      // each script's users over all steps times the throttle, e.g. 10 users, startK 1, stepK 1, 3
      // steps, 100 ms give 3 s.
      if (!probe) {
        scenarioDuration = scenarioDuration + (System.nanoTime() - startTest) / 1000000000.0 / 60
        if(openThrottle >= 0.seconds) {
          testersDistribution.foreach{case(sn, n) =>
            scenarioDuration = scenarioDuration + ((n * startK + n * stepK * (stepsNumber - 1)) * openThrottle.toMillis / 1000.0) / 60
          }
        } else {
          // With a negative throttle, opening time is estimated as users divided by the script's
          // rate in requests per second.
          testersDistribution.foreach{case(sn, n) =>
            val rps = loadProfile(sn)
            scenarioDuration = scenarioDuration + ((n * startK + n * stepK * (stepsNumber - 1)) / rps) / 60
          }
        }
        // A 30-second reserve is added, and the total is rounded up to whole minutes.
        scenarioDuration = scenarioDuration + scenarioDurationReserve.toMillis / 1000.0 / 60
        scenarioDuration = Math.ceil(scenarioDuration)

        if (showTestMonitor) TestMonitor.showTestStart()
      }
      // Sent to self so preparation starts after this message has been handled.
      ctx.self.tell(LetGo)
      Behaviors.same

    } catch {
      case ex: Throwable =>
        ctx.log.error("Error:", ex)
        if(showTestMonitor) {
          stoppedTest.set(true)
          TestMonitor.setText(TestMonitor.viewFinishTest, Util.currentTime)
          clean()
          TestMonitor.enableMenuRun()
          TestMonitor.buttonRefreshCluster.setEnable(true)
          TestMonitor.buttonStop.setEnable(false)

          if (closedWindow.get()) {
            if (root != null) {
              root ! App.TestError(ex)
            } else System.exit(1)
            Behaviors.stopped
          } else Behaviors.same
        } else {
          if (root != null) {
            root ! App.TestError(ex)
          } else System.exit(1)
          Behaviors.stopped
        }
    }
  }

  /**
   * Takes scripts from the head of `listDistribution` until `testersNum` users are covered,
   * splitting a script across nodes when needed, e.g. [(a,5),(b,3)] with 6 gives current
   * [(a,5),(b,1)] and rest [(b,2)]. `divLoad` is each current script's rate per user, e.g. 10 rps
   * over 5 users gives 2. The list must hold at least `testersNum` users, or `tail.head` throws on
   * an empty list.
   */
  def distribute(listDistribution: List[(String, Int)],
                 testersNum: Int,
                 testersDistribution: scala.collection.immutable.Map[String, Int],
                 loadProfile: scala.collection.immutable.Map[String, Double]): (List[(String, Int)], List[(String, Int)], scala.collection.immutable.Map[String, Double]) = {
    if (listDistribution.isEmpty) throw ActionException("There are no tests to start!")
    var distribution = listDistribution.head
    var tailDistribution = listDistribution.tail

    val restDistribution: mutable.Buffer[(String, Int)] = mutable.Buffer() // rest for the next node

    val curDistribution = mutable.Buffer[(String, Int)]() // for current node
    var restNum = testersNum
    while (restNum > 0) {
      if (restNum >= distribution._2) {
        restNum -= distribution._2
        curDistribution += distribution
        if (restNum > 0 ){
          distribution = tailDistribution.head
          tailDistribution = tailDistribution.tail
        }
      } else {
        curDistribution += distribution._1 -> restNum
        restDistribution += distribution._1 -> (distribution._2 - restNum)
        restNum = 0
      }
    }
    restDistribution ++= tailDistribution

    val divLoad = mutable.Map[String, Double]()
    curDistribution.foreach { case (name, _) =>
      val totalNum = testersDistribution(name)
      val load = loadProfile(name) / totalNum
      divLoad += name -> load
    }

    (curDistribution.toList, restDistribution.toList, divLoad.toMap)
  }

  /**
   * Returns the target rate per script name. Hand and debug profiles also fix
   * `testersDistribution` and `baseTestersNum` directly and turn off the probe, so `install` does
   * not recompute them.
   */
  def readMatrix(scenario: Scenario, ctx: ActorContext[Event]): scala.collection.immutable.Map[String, Double] = {
    scenario match {
      case script: ComplexProfile =>
        calcComplexProfile(ctx, script)
      case hand: HandProfile =>
        probe = false
        if (showTestMonitor) TestMonitor.buttonStop.setEnable(true)

        // Without a load profile, each listed script gets rate 0 and `hand.testersNum` users.
        val loadProfile0 = if(hand.loadProfile.nonEmpty) hand.loadProfile else hand.loadScripts.map{s => s -> (0.0, hand.testersNum)}.toMap

        testersDistribution = loadProfile0.map { case (s, (_, n)) => s().name -> n }
        baseTestersNum = testersDistribution.values.sum

        loadProfile0.map { case (s, (l, _)) => s().name -> l }
      case debug: DebugScenario =>
        probe = false
        if (showTestMonitor) TestMonitor.buttonStop.setEnable(true)
        val sn = if(debug.script==null) name else debug.script().name
        testersDistribution = Map(sn -> debug.testersNum)
        baseTestersNum = debug.testersNum
        // A per-hour rate wins when nonzero, e.g. 7200 rph gives 2 rps.
        Map(sn -> (if (debug.rph != 0) debug.rph / 3600.0 else debug.rps))
      case x => throw ActionException("Undefined scenario type " + x)
    }
  }

  /**
   * Finds script rates `x` so that, for each transaction, the sum of rate times the number of
   * times the script runs that transaction comes close to the target. It does so by coordinate
   * descent on the summed squared error, starting every script at the mean target, e.g. one script
   * running T twice with target 10 settles at 5.
   */
  private def calcComplexProfile(ctx: ActorContext[Client.Event], scenario: ComplexProfile): scala.collection.immutable.Map[String, Double] = {
    val scripts: Array[ScriptObj] = scenario.loadScripts.toArray
    ctx.log.info(s"Scripts ${scripts.map{p => p().name}.mkString("\'", "\', \'", "\'")}")

    // Mean of the targets over the number of scripts, used as every script's starting rate.
    val meanLoad = scenario.loadProfile.values.sum.toDouble / scripts.length

    val x = mutable.ArrayBuffer[Double]()

    // set mean load
    scripts.foreach { _ =>
      x += meanLoad
    }

    // load of a transaction produced by the current script loads x
    case class CalcLoad(transaction: String, goalLoad: Double, transactions: Array[Int]) {
      /**
       * Design load of one transaction under the current rates: the dot product of `x` and its
       * entry vector.
       */
      def load: Double = x.zip(transactions).map(e => e._1 * e._2).sum

      // Squared, so that moving one script's rate at a time keeps lowering the total until the
      // targets are met; an absolute error stops where two transactions' errors trade evenly.
      def delta(): Double = {
        Math.pow(goalLoad - load, 2)
      }
    }

    val calc: Array[CalcLoad] = scenario.loadProfile.toArray.map{
      case (t, g) =>
        val v = mutable.ArrayBuffer[Int]()
        scripts.foreach { s =>
          // How many times script `s` runs transaction `t`; together these counts form the
          // transaction's column of the matrix.
          v += s().__h.transactionCount(t().name)
        }
        val scriptVector = v.toArray
        ctx.log.info(s"${scriptVector.map{_.toString}.mkString(", ")} - Transaction entry vector '$t'")

        CalcLoad(t().name, g, scriptVector)
    }

    // Bounds both the change in error between passes and the smallest step tried.
    val accuracy: Double = 0.00001

    var prevDelta: Double = 0

    def delta(): Double = {
      calc.foldLeft(0.0) { (rez, e) =>
        rez + e.delta()
      }
    }

    // Full passes over all scripts repeat until one pass changes the total error by no more than
    // `accuracy`; `prevDelta` starts at 0, so an already tiny error skips the loop.
    while (Math.abs(delta() - prevDelta) > accuracy) {

      prevDelta = delta() // previous delta

      for (i <- 0 until scripts.length) {

        // The step starts at half the script's current rate and halves after each probe, narrowing
        // in on the best value.
        var step: Double = x(i) / 2.0

        while (step > accuracy) {
          var pd = delta() // previous delta
          x(i) = x(i) + step

          // If a step up lowers the error, keep stepping up while it does, then undo the last
          // step, which did not help.
          if (delta() < pd) {
            // no extremum
            while (delta() < pd) {
              pd = delta()
              x(i) = x(i) + step
            }
            x(i) = x(i) - step
          } else {
            // Otherwise try one step below the starting value.
            x(i) = x(i) - 2 * step
            if (delta() < pd) {
              // no extremum
              while (delta() < pd && x(i) > 0) {
                pd = delta()
                x(i) = x(i) - step
              }
              x(i) = x(i) + step
            } else {
              // Neither direction helped, so the original value is restored.
              x(i) = x(i) + step
            }
          }
          step = step / 2.0
        }
      }

    }

    for (i <- 0 until scripts.length) {
      val r = x(i) * 3600

      ctx.log.info(f"Script ${scripts(i)().name} rph $r%.2f or ${x(i)}%.2f rps")
    }

    calc.foreach{c =>
      ctx.log.info(f"Target load ${c.goalLoad * 3600}%.2f rph or ${c.goalLoad}%.2f rps, design load ${c.load * 3600}%.2f rph or ${c.load}%.2f rps, transaction '${c.transaction}%s'")
    }

    scripts.map{x => x().name}.zip(x).toMap
  }

  /**
   * Stores the arguments in object fields; a non-empty `tn` selects `testName` and leaves
   * `className` as it was.
   */
  def apply(cn: String, dataProxies: scala.collection.immutable.Map[String, ActorRef[DataSourceService.Command]], tn: String = "", runTag: String = "", compile: Boolean = false, rps: Double = 0.0, root: ActorRef[App.RootCommand]): Behavior[Event] = {
    this.root = root
    if(tn.isEmpty) className = cn else testName = tn
    this.rps = rps
    this.runTag = runTag

    this.compile = compile

    Behaviors.setup { ctx =>

        // One-shot child per `Check`: on `Ready` it notifies the Client and stops, and on timeout
        // or failure it stops silently, leaving the next `TickData` to ask again.
        object ReadyRequestor {

        def apply(family: String, cl: ActorRef[Ready]): Behavior[DataSourceService.Response] = {

          Behaviors.receiveMessage { message =>
            message match {
              case DataSourceService.Ready(family) =>
                cl ! Ready(family)
                Behaviors.stopped
              case DataSourceService.Timeout | DataSourceService.JobFailed(_) =>
                Behaviors.stopped
            }
          }
        }

      }

      log = ctx.log

      // Setup happens once per JVM, even if `apply` builds another behavior.
      if (!isSetup) {
        ctx.log.info(s"client setup on ${InetAddress.getLocalHost}")

        listingResponseAdapter = ctx.messageAdapter[Receptionist.Listing](listing => ListingResponse(listing))
        if(showTestMonitor) TestMonitor.bindWindowActions(ctx)

        // Starts a run from the probe by searching for nodes again; it does nothing while no
        // scenario is set.
        runScenario = () => {
          if(isThereScenario) {
            probe = true
            stepNumber = 0
            statStarted = false
            ctx.system.receptionist ! Receptionist.Find(App.TestServiceKey, listingResponseAdapter)
          }
        }

        port = ctx.system.settings.config.getInt("pekko.remote.artery.canonical.port")

        if(clientNode) {
          val service = ctx.spawn(TestersNode(100.0, dataProxies), "TestService")
          ctx.system.receptionist ! Receptionist.Register(App.TestServiceKey, service)
          registred = true
        }

      }

      // Every family must confirm again each time the behavior is built.
      ready ++= App.families.toSet

      Behaviors.withTimers { timers =>
        if (!isSetup) {
          isSetup = true
          if (showTestMonitor) TestMonitor.bindStopCluster(ctx, timers)
          if (ready.nonEmpty) timers.startTimerWithFixedDelay(TickData, TickData, 1.seconds)
          if (clientNode) timers.startTimerWithFixedDelay(Tick, Tick, 1.seconds) // Cluster starting
          else
            timers.startTimerWithFixedDelay(Tick, Tick, 10.seconds)
        }

        Behaviors.receiveMessage {

          case StopTest =>
            stopTest(ctx.log)
            Behaviors.same

          case StopCluster =>
            stopCluster(ctx.log)
            Behaviors.same

          // When the last family confirms, polling stops, and the test runs if nodes are already
          // known; otherwise the listing reply starts it.
          case Ready(family) =>
            if (ready.nonEmpty) {
              ready -= family
              if (ready.isEmpty) {
                timers.cancel(TickData)
                if (listings != null && listings.nonEmpty) run(ctx) else Behaviors.same
              } else Behaviors.same
            } else Behaviors.same

          case TickData =>
            ctx.log.info(s"...waiting for data source node(s): $ready")
            App.families.foreach { family =>
              dataProxies(family) ! DataSourceService.Check(ctx.spawnAnonymous(ReadyRequestor(family, ctx.self)))
            }
            Behaviors.same

          // The periodic timer is cancelled on its first firing; later searches come from the
          // single timer armed in the listing handler.
          case Tick =>
            timers.cancel(Tick)
            ctx.log.info("++ search test's nodes...")
            ctx.system.receptionist ! Receptionist.Find(App.TestServiceKey, listingResponseAdapter)

            Behaviors.same

          case ListingResponse(App.TestServiceKey.Listing(listings0)) =>

            ctx.log.info(s"++ found test's nodes $listings0")

            listings = listings0

            // `run` needs both nodes and every data source ready.
            if(listings.nonEmpty && ready.isEmpty) run(ctx)
            else {
              // test's node
              if (!registred) {
                ctx.log.warn("++ The list of test's nodes is empty. Starting node...")
                val service = ctx.spawn(TestersNode(100.0, dataProxies), "TestService")
                ctx.system.receptionist ! Receptionist.Register(App.TestServiceKey, service)
                registred = true
              } else {
                ctx.log.warn("++ Waiting for node to start...")
                // The node's registration may not be listed yet: search again.
                if (listings.isEmpty) timers.startSingleTimer(Tick, Tick, 1.seconds)
              }

              Behaviors.same
            }

          // Both outcomes count toward `nodesNumber`, so one failed node cannot hold up the start.
          case AdaptedWeight(result) =>

            countNodesWaitWeights += 1

            result match {
              case Some(weight) =>

                ctx.log.info(s"++ got weight $weight")

              // Prepended, so `weights` ends up in reverse order of arrival.
              weights = weight :: weights

              if(countNodesWaitWeights == nodesNumber) {

                if (showTestMonitor) TestMonitor.showClusterWeights()

                if (isThereScenario) install(ctx)
                else Behaviors.same
              } else Behaviors.same

            case None => // get error
              // Some nodes failed but at least one answered, so the test continues on the ones
              // that answered.
              if (countNodesWaitWeights == nodesNumber && weights.nonEmpty) {

                if (showTestMonitor) TestMonitor.showClusterWeights()

                if (isThereScenario) install(ctx)
                else Behaviors.same

              } else if (countNodesWaitWeights == nodesNumber && weights.isEmpty) {
                val msg = "There isn't a node to start tests!"
                ctx.log.error(msg)

                if (root != null) {
                  root ! App.TestError(new Exception(msg))
                } else System.exit(1)

                Behaviors.stopped
              } else Behaviors.same
            }

          case NextStep =>

            timers.cancel(NextStep)

            // On the stress last step users are only closed, so waiting for opens does not apply.
            if (allTestersOpened || (stress && lastStep) ) doNextStep(ctx)
            else{
              ctx.log.info(s"++ NextStep, allTestersOpened $allTestersOpened")
              nextStep = true
            }

            Behaviors.same

          case LetGo =>
            // The stats engine is started once per process, even across probe and real runs.
            if (statsEngine != null && !statsEngineInit) {
              statsEngineInit = true
              ctx.log.info(s"++ statsEngine.start")
              statsEngine.start()
            }

            allTestersOpened = false
            nextStep = false

            // `weights` is non-empty here, because `install` runs only after at least one weight
            // arrived.
            val h: Weight = weights.head

            ctx.log.info(s"++ Let's Go! Sending prepare virtual users to $h, waitOpened $weights")

            // Probe: all base users on one node. One node: base × k. Otherwise the node's weighted
            // share, rounded, e.g. base 20, k 2, weight 30 of 100 gives 12.
            val testersNum = if(probe) baseTestersNum else {
                  if (weights.size == 1) {
                    baseTestersNum * k // last weight
                  } else {
                    val toRound = baseTestersNum * k * h.value / totalWeight
                    val round = Math.round(toRound).toInt
                    ctx.log.info(s"baseTestersNum  $baseTestersNum, k $k, h.value ${h.value}, totalWeight $totalWeight, toRound $toRound, round $round")
                    round
                  }
                }

            // The probe uses one node only, so `listings` is narrowed to it and `RunTest` and
            // stops go there alone.
            if(probe) {

              startStartedTesters = startedTesters

              h.node ! TestersNode.PrepareTesters(className, 0,
                responseAdapter, loadProfile, testersNum, testersDistribution.toList, startStartedTesters, probe)

              startedNodes = h.node :: startedNodes
              countNodesWaitOpen = 1 // only one

              listings = Set(h.node) // only one

              restWeights = Nil
              curNodeNum = 1
              restTestersNum = 0
              listDistribution = Nil
            } else {

              if(!lastStep || !stress) {

                // Counts and rates are scaled by `k`, e.g. 5 users at 2 rps with k 2 become 10
                // users at 4 rps; `distribute` divides back to a rate per user.
                val kTestersDistribution = testersDistribution.map{case (n, v)=> n -> v * k}
                val kLoadProfile = loadProfile.map{case (n, v)=> n -> v * k}

                val (curDistribution: List[(String, Int)], restDistribution: List[(String, Int)], divLoad: scala.collection.immutable.Map[String, Double]) = try distribute(kTestersDistribution.toList, testersNum, kTestersDistribution, kLoadProfile) catch {case ex: Throwable =>
                  ctx.log.error("", ex)
                  if (root != null) {
                    root ! App.TestError(ex)
                  } else System.exit(1)
                }

                startStartedTesters = startedTesters

                h.node ! TestersNode.PrepareTesters(className, 0,
                  responseAdapter, divLoad, testersNum, curDistribution, startStartedTesters, probe)

                startedNodes = h.node :: startedNodes

                // Every node of `weights` must report `AllTestersOpened` before the step runs.
                countNodesWaitOpen = weights.size
                listings = weights.map(p => p.node).toSet

                restWeights = weights.tail
                curNodeNum = 1
                // E.g. 40 scaled users with 12 on the first node leave 28 for the others.
                restTestersNum = baseTestersNum * k - testersNum

                listDistribution = restDistribution
              } else {

                weights.foreach { w =>
                  w.node ! TestersNode.CloseStress
                }

                if (lastStepDuration.toMillis > 0) {
                  ctx.log.info(s"++ Finish in $lastStepDuration")
                  timers.startTimerWithFixedDelay(NextStep, NextStep, lastStepDuration)
                } else {
                  ctx.log.info(s"++ Finish in $stepDuration")
                  timers.startTimerWithFixedDelay(NextStep, NextStep, stepDuration)
                }
              }
            }

            Behaviors.same

          case ServiceResponse(result) =>

            result match {

              // Always stops the behavior; the root actor is told unless the window is still open.
              case BuildErrorStopTest(node, e) =>
                ctx.log.error(Console.RED + s"Error(s) from $node, stopping..." + Console.RESET, e)
                stoppedTest.set(true)

                if (showTestMonitor) {
                  TestMonitor.setText(TestMonitor.viewFinishTest, Util.currentTime)
                  TestMonitor.enableMenuRun()
                  TestMonitor.buttonRefreshCluster.setEnable(true)
                  TestMonitor.buttonStop.setEnable(false)

                  clean()
                  if (closedWindow.get()) {

                    if (root != null) {
                      root ! App.TestError(e)
                    } else System.exit(1)
                  }
                } else {
                  if (root != null) {
                    root ! App.TestError(e)
                  } else System.exit(1)
                }
                Behaviors.stopped

              case BeenResetNode(node) =>
                ctx.log.info(s"++ Test stopped on node $node")
                startedNodes = startedNodes.filter(p => p != node)
                // Nothing happens until every node that was started has reset.
                if (startedNodes.isEmpty) {
                  // The probe has ended: its stats and counters are dropped, and `install` runs
                  // again with the probe off to size the real test from `probeResults`.
                  if (probe) { // only probe has been stopped
                    probe = false
                    if (showTestMonitor) {
                      TestMonitor.buttonStop.setEnable(true)
                      TestMonitor.buttonReport.setEnable(true)
                      testersError.clear()
                    }
                    // Null makes `install` recompute the split from the probe ratios.
                    testersDistribution = null

                    ctx.log.warn("++ Recalculate the distribution of virtual users taking into account the probe and run the test again")

                    stepNumber = 0
                    startedTesters = 0
                    stoppedTesters = 0
                    startedNodes = List.empty

                    testersError.clear()
                    scriptStats.clear()
                    rep.clear()
                    totalRep.clear()
                    existsError = false

                    install(ctx)
                  } else {
                    // Real run ended: the stats engine stops, and the exit status follows
                    // `existsError`.
                    ctx.log.info(s"++ All nodes are reset!")
                    lastStepDuration = 0.seconds

                    stoppedTest.set(true)

                    if (statsEngine != null) statsEngine.stop()

                    if (showTestMonitor) {
                      TestMonitor.setText(TestMonitor.viewFinishTest, Util.currentTime)
                      clean()
                      TestMonitor.enableMenuRun()
                      TestMonitor.buttonRefreshCluster.setEnable(true)
                      TestMonitor.buttonStop.setEnable(false)

                      if (closedWindow.get()) {
                        if (root != null) {root ! App.TestFinished} else System.exit(status(ctx))
                        Behaviors.stopped
                      } else Behaviors.same
                    } else {
                      if (root != null) {root ! App.TestFinished} else System.exit(status(ctx))
                      Behaviors.stopped
                    }
                  }
                } else Behaviors.same

              // Sent per user when users start individually; the first real start also arms the
              // `MinuteStats` timer.
              case TesterStarted(start) =>

                startedTesters = startedTesters + 1
                ctx.log.info(s"+user startedTesters $startedTesters ${clock.nanoToMillis(start)}")
                if (statsEngine != null) statsEngine.logUserStart(name, clock.nanoToMillis(start))

                if(!statStarted && !probe) {
                  statStarted = true
                  if(statPeriod.toNanos != 0) timers.startTimerWithFixedDelay(MinuteStats, MinuteStats, statPeriod)
                }

                Behaviors.same

              case StoppedTester =>

                if (statsEngine != null) {
                  val msg = UserEndMessage(name, clock.nowMillis)
                  statsEngine.logUserEnd(msg)
                }
                stoppedTesters = stoppedTesters + 1
                ctx.log.info(s"-user stoppedTesters $stoppedTesters")

                Behaviors.same

              // Advances to the next node in `restWeights` until the last one has opened, then
              // starts the run and arms the step timer.
              case AllTestersOpened(node, testersNum, start) =>
                  // With immediate start, users are counted one by one through `TesterStarted`, so
                  // they are not added here.
                  if (!runImmediately) {
                    startedTesters = startedTesters + testersNum
                    ctx.log.info(s"+users $testersNum startedTesters $startedTesters")

                    if (statsEngine != null) {
                      val timestamp = clock.nanoToMillis(start)
                      for (_ <- Range(0, testersNum)) {
                        statsEngine.logUserStart(name, timestamp)
                      }
                    }
                  }

                  ctx.log.info(s"++ Test node $node, $testersNum virtual users are ready! Total virtual users $startedTesters")

                  if (countNodesWaitOpen == 1) {

                    if (startedTesters > 0) {
                      // A step timer that fired during opening is honoured now, instead of waiting
                      // for another full step.
                      if (nextStep) doNextStep(ctx)
                      else
                        allTestersOpened = true

                      if (!runImmediately) {
                        ctx.log.info(s"++ All nodes are ready $listings, starting test...")
                        listings.foreach { node =>
                          ctx.log.info(s"++ Sending RunTest to $node")
                          node ! TestersNode.RunTest(probe)
                        }
                      }

                      // The last step lasts `lastStepDuration` when it is positive, and
                      // `stepDuration` otherwise.
                      if (stepsNumber > 0 && !probe) {
                        if (stepsNumber - 1 == stepNumber) {
                          if (lastStepDuration.toMillis > 0) {
                            ctx.log.info(s"++ Finish in $lastStepDuration")
                            timers.startTimerWithFixedDelay(NextStep, NextStep, lastStepDuration) // end
                          } else {
                            ctx.log.info(s"++ Finish in $stepDuration")
                            timers.startTimerWithFixedDelay(NextStep, NextStep, stepDuration) // end
                          }
                        } else {
                          ctx.log.info(s"++ NextStep in $stepDuration")
                          timers.startTimerWithFixedDelay(NextStep, NextStep, stepDuration)
                        }
                      }

                      if (!statStarted && !probe) {
                        statStarted = true
                        if (statPeriod.toNanos != 0) timers.startTimerWithFixedDelay(MinuteStats, MinuteStats, statPeriod)
                      }

                      // Every listed node is expected to answer with `TestFinish`.
                      countNodesGetResponse = listings.size

                      Behaviors.same

                    } else { // startedTesters <= 0
                      val msg = s"++ There are not open virtual users. Stopping..."
                      ctx.log.warn(msg)
                      openErrorsReport(ctx)
                      stoppedTest.set(true)
                      if (showTestMonitor) {
                        TestMonitor.setText(TestMonitor.viewFinishTest, Util.currentTime)
                        clean()
                        TestMonitor.enableMenuRun()
                        TestMonitor.buttonRefreshCluster.setEnable(true)
                        TestMonitor.buttonStop.setEnable(false)

                        existsError = false
                        if (closedWindow.get()) {

                          if (root != null) {
                            root ! App.TestError(new Exception(msg))
                          } else System.exit(status(ctx))
                          Behaviors.stopped
                        } else Behaviors.same
                      } else {
                        if (root != null) {
                          root ! App.TestError(new Exception(msg))
                        } else System.exit(status(ctx))
                        Behaviors.stopped
                      }
                    }
                  } else {

                    val h = restWeights.head
                    ctx.log.info(s"++ Sending prepare virtual users to $h, waitOpened $listings")

                    // The last node takes exactly `restTestersNum`, so the rounded shares of
                    // earlier nodes still add up to base × k.
                    val testersNum = {
                      if (restWeights.size == 1) {
                        restTestersNum // last weight
                      } else {
                        Math.round(baseTestersNum * k * h.value / totalWeight).toInt
                      }
                    }

                    val kTestersDistribution = testersDistribution.map{case (n, v)=> n -> v * k}
                    val kLoadProfile = loadProfile.map{case (n, v)=> n -> v * k}

                    val (curDistribution: List[(String, Int)], restDistribution: List[(String, Int)], divLoad: scala.collection.immutable.Map[String, Double]) = try distribute(listDistribution, testersNum, kTestersDistribution, kLoadProfile) catch {case ex: Throwable =>
                      ctx.log.error("", ex)
                      if (root != null) {
                        root ! App.TestError(ex)
                      } else System.exit(1)
                    }

                    h.node ! TestersNode.PrepareTesters(className, curNodeNum,
                      responseAdapter, divLoad, testersNum, curDistribution, startStartedTesters + baseTestersNum * k - restTestersNum, probe)

                    startedNodes = h.node :: startedNodes
                    countNodesWaitOpen = countNodesWaitOpen - 1
                    restWeights = restWeights.tail
                    curNodeNum += 1
                    restTestersNum = restTestersNum - testersNum

                    listDistribution = restDistribution

                    Behaviors.same
                  }

              case NeedTesters(scriptName, ratio) =>
                ctx.log.info(s"NeedTesters '$scriptName' $ratio")
                probeResults.get(scriptName) match {
                  case Some(v) => // other test's node or script
                    // Several nodes may report the same script; the largest ratio is kept.
                    probeResults += scriptName -> Math.max(v, ratio)
                  case None => probeResults += scriptName -> ratio
                }

                Behaviors.same

              case stat: ScriptStat =>
                // Stats arriving before any user has started are sent back to the adapter, so they
                // are handled again later.
                if (startedTesters > 0) {
                  if (statsEngine != null) {
                    val groups = List(stat.transactionStat.name)
                    val status = if (stat.transactionStat.countError > 0) KO  else OK

                    if (debugStartTime) log.info(s"startTimestamp ${clock.nanoToMillis(stat.transactionStat.start)}")

                    stat.requests.foreach { r =>

                      // Requests without errors are logged OK; failing ones are logged KO with the
                      // message of their first error.
                      if (r.countError == 0) {
                        statsEngine.logResponse(name, groups, r.name,
                          clock.nanoToMillis(r.start),
                          clock.nanoToMillis(r.finish),
                          OK, None, None
                        )
                      } else {
                        val (_, _, msg) = r.errors.head
                        statsEngine.logResponse(name, groups, r.name,
                          clock.nanoToMillis(r.start),
                          clock.nanoToMillis(r.finish),
                          KO, None, Some(msg)
                        )
                      }
                    }

                    // The group duration is in milliseconds, converted from the transaction's
                    // nanosecond time.
                    val gb = GroupBlock(groups,
                      clock.nanoToMillis(stat.transactionStat.start),
                      (stat.transactionStat.time / 1000000).toInt,
                      status
                    )

                    statsEngine.logGroupEnd(name, gb, clock.nanoToMillis(stat.transactionStat.finish))

                    if (stat.transactionStat.countError > 0) {
                      existsError = true

                      // Ends the JVM at once, without final reports.
                      if (exitIfError) {
                        val msgs = stat.transactionStat.errors.map { case (_, _, msg) => msg }.mkString("\n")
                        ctx.log.error(s"Termination by error. Errors: $msgs")
                        stopCluster(ctx.log)
                        System.exit(1)
                      }
                    }

                    // Stats are queued for `foldStats` only when a stats engine exists.
                    scriptStats.get(stat.transactionStat.name) match {
                      case Some(q) =>
                        q += stat
                        var taken = true

                        // Taken entries are dropped from the front while more than 100 are queued;
                        // an untaken front entry stops the trimming, so uncounted stats are never
                        // lost.
                        while (q.size > 100 && taken) { // To keep the size
                          if(q.front.transactionStat.taken)
                            q.dequeue()
                          else
                            taken = false
                        }
                      case None => scriptStats += stat.transactionStat.name -> mutable.Queue(stat)
                    }
                  }
                } else {
                  responseAdapter ! stat
                }

                Behaviors.same

              // Open and run failures are both counted by root cause and logged as crashes.
              case OpenFailure(t, node) =>
                addTesterErrors(t)
                val cause = getCauseName(t)
                if (statsEngine != null) statsEngine.logCrash(name, Nil, "", cause)
                Behaviors.same

              case TestFailure(t, node) =>

                addTesterErrors(t)

                val cause = getCauseName(t)
                if (statsEngine != null) statsEngine.logCrash(name, Nil, "", cause)
                Behaviors.same

              case KafkaQueue(url) =>

                // Creates at most one monitor per url and asks it for the lag at once; later
                // checks come with each `MinuteStats`.
                if (!kafkaLagMonitors.contains(url)) {

                  kafkaLagMonitors += url -> ctx.actorOf(Props(new KafkaLagMonitor(url, responseAdapter)), s"KafkaLagMonitor:$url")
                  kafkaLagMonitors(url) ! CheckLag
                }

                Behaviors.same

              case KafkaLagReply(url, tl) =>

                kafkaLags += url-> tl

                Behaviors.same

              // Once every node has finished, a real run closes the lag monitors and data sources,
              // stops the period timer and prints the last period and the whole-run report; a
              // finished probe only discards its stats.
              case TestFinish(node, _ds) =>
                ctx.log.info(s"TestFinish $node")

                ds ++= _ds

                countNodesGetResponse -= 1
                if (countNodesGetResponse == 0) {
                  if (!probe) {

                    kafkaLagMonitors.foreach{case (url, ref) =>
                      ref ! Close
                    }
                    kafkaLagMonitors.clear()
                    kafkaLags.clear()

                    ds.foreach{ case (family, typeDs, request, ref) =>
                      val msg = DataSourceService.Close(typeDs, request, ref)
                      val proxy = dataProxies(family)
                      proxy ! msg
                    }
                    ds.clear()

                    timers.cancel(MinuteStats)

                    // reporting
                    ctx.log.info("======= The test is finished! ===========")

                    foldStats(ctx.log)

                    // The last period is printed first, then the run-wide totals with the
                    // stopped-user count.
                    report(ctx.log, rep, startedTesters, isFinal = false)

                    if (stopMessage.nonEmpty) {
                      if (existsError) ctx.log.error(stopMessage)
                      else ctx.log.warn(stopMessage)
                    }
                    report(ctx.log, totalRep, stoppedTesters, isFinal = true)

                    if (statsEngine != null && needReport) {
                      if(showTestMonitor) TestMonitor.buttonReport.setEnable(true)

                      Report.make(statsLogDirectory(runId).toString, Library.gatlingHome)
                    } else {
                      if(showTestMonitor) TestMonitor.buttonReport.setEnable(true)
                    }

                    openErrorsReport(ctx)

                    if (isInfluxSet) influxWriter ! InfluxWriter.Close

                    if (root != null) {
                      root ! App.TestFinished
                    }

                  } else {
                    rep.clear()
                    totalRep.clear()
                  }

                }

                Behaviors.same

              case Stopping(message, crash) =>

                // Keeps the message so the final report can repeat it.
                stopMessage = message

                if (crash) {
                  log.error(message)
                  existsError = true
                } else {
                  log.warn(message)
                }
                stopTest(ctx.log)
                Behaviors.same

              case x => ctx.log.error(s"Client got the undefined Command $x")
                Behaviors.same
            }

          // Folds the period, prints the run-wide totals and asks the Kafka monitors for fresh
          // lag.
          case MinuteStats =>
            // statPeriod
            if(waitAllTransactions) {
              // While `waitAllTransactions` is set, reporting is skipped, so queued stats build up
              // until the next period.
              if(!probe) ctx.log.info(s"before reporting wait all transactions...")
            } else {
              foldStats(ctx.log)

              report(ctx.log, totalRep, startedTesters, isFinal = false)

              kafkaLagMonitors.foreach{case (url, ref) =>
                ref ! CheckLag
              }

              // treshold, checked in periods that saw hits
              if (treshold != null && rep.nonEmpty) {

                // The threshold reads `rep` to compute its conditions; each true one records its
                // cause.
                treshold.rep = rep

                treshold.threshold.foreach { case (rez, cause) =>
                  if (rez) treshold.causes += cause
                }
                if (treshold.causes.nonEmpty) {
                  existsError = true
                  stopTest(ctx.log)
                }
              }
            }

            Behaviors.same

          case x => ctx.log.error(s"Client got the undefined Event $x")
            Behaviors.same
        }
      }
    }
  }

  var onCloseWindow: () => Unit = _
  var runScenario: () => Unit = _
  /**
   * When the monitor window is closed, the end of a test also stops the behavior and informs the
   * root actor or exits.
   */
  val closedWindow = new AtomicBoolean(false)
  /**
   * Set on every path that ends a test.
   */
  var stoppedTest = new AtomicBoolean(false)
  val scenarioDurationReserve = 30.seconds

  /**
   * Postpones period reporting while true.
   */
  var waitAllTransactions = false

  var isSetup = false
  var testName = ""

  var port = 0

  var listingResponseAdapter: ActorRef[Receptionist.Listing] = _

  var jmeterAsitTest: Array[Byte] = _

  var runTag = ""

  var compile = false

  /**
   * Converts `nanoTime` values into the millisecond timestamps the stats engine takes.
   */
  val clock = new DefaultClock

  var statsEngine: StatsEngine = _

  var statsEngineInit = false

  var runId = ""

  var configuration: GatlingConfiguration = _

  var root: ActorRef[App.RootCommand] = _

  /**
   * Sends `StopTest(false)` to every listed node, once per run; later calls do nothing until
   * `install` clears `stopping`.
   */
  def stopTest(log: Logger): Unit = {

    if(!stopping) {
      stopping = true

      if (listings.isEmpty) log.error("Nothing to stop?")

      listings.foreach {ps =>
        log.info(s"++ Sending stop test to $ps")
        ps ! TestersNode.StopTest(false)
      }
    }
  }

  /**
   * Asks every listed node to stop itself; unlike `stopTest`, repeated calls send again.
   */
  def stopCluster(log: Logger): Unit = {
    listings.foreach {ps =>
      log.info(s"++ Sending stop node to $ps")
      ps ! TestersNode.StopNode
    }
  }

  /**
   * Asks each listed node for its weight, with a timeout from `ot.client.node.timeout` or 3
   * seconds by default. Replies come back as `AdaptedWeight` messages, which drive `install`. The
   * class names "stop" and "stopTest" only send the matching stop messages.
   */
  private def run(ctx: ActorContext[Event]): Behavior[Event] = {

    if (className != "stop" && className != "stopTest") {
      implicit val timeout: Timeout = if (ctx.system.settings.config.hasPath("ot.client.node.timeout")) {
        val ot = ctx.system.settings.config.getDuration("ot.client.node.timeout").toMillis
        Timeout.durationToTimeout(FiniteDuration(ot, "milli"))
      } else {
        Timeout.durationToTimeout(3.seconds)
      }

      ctx.log.info(s"++ ask GetWeight nodes $listings")

      val timeSend = mutable.Map[ActorRef[TestersNode.NodeCommand], Long]()

      listings.foreach { node =>
        timeSend += node -> System.nanoTime()
        ctx.ask(node, TestersNode.GetWeight.apply) {

          case Success(r) =>
            ctx.log.info(s"++ send AdaptedWeight $r")
            val w = r.asInstanceOf[Weight]
            // Ping is the time since the ask was sent to this node.
            w.ping = System.nanoTime() - timeSend(w.node)
            AdaptedWeight(Some(w))
          case Failure(e) =>
            ctx.log.error(s"got error from $node", e)
            AdaptedWeight(None)
        }
      }

      // The counters are reset after the asks are sent; this is fine because replies can only be
      // handled as later messages.
      countNodesWaitWeights = 0
      nodesNumber = listings.size
      weights = Nil

      Behaviors.same
    } else {
      if(className == "stopTest") stopTest(ctx.log)
      else if(className == "stop") stopCluster(ctx.log)
      Behaviors.same
    }
  }

  /**
   * Lists each root cause with the number of users that failed with it.
   */
  private def openErrorsReport(ctx: ActorContext[Event]): Unit = {
    if(testersError.nonEmpty) {
      ctx.log.info(s"${LogColors.LRED}Failed starting virtual users with errors:${LogColors.LRESET}")
      testersError.foreach{case (e, n) =>
        ctx.log.info(s"${LogColors.LRED}The class error $e, the number of virtual users with this error $n ${LogColors.LRESET}")
      }
    }
  }

  /**
   * Returns the process exit code: 1 when any error was seen, 0 otherwise.
   */
  private def status(ctx: ActorContext[Event]): Int = {
    if(existsError) {
      ctx.log.info(s"${LogColors.LRED}The test completed with error!${LogColors.LRESET}")
      1
    } else {
      ctx.log.info(s"${LogColors.LGREEN}The test completed successfully!${LogColors.LRESET}")
      0
    }
  }

  /**
   * Moves to the next step, or stops the test after the last one, e.g. with 3 steps, moving past
   * step 2 makes `stepNumber` 3 and calls `stopTest`.
   */
  private def doNextStep(ctx: ActorContext[Event]): Unit = {

    if(!stopping) {

      stepNumber += 1

      if (stepNumber >= stepsNumber) {
        ctx.log.info(s"++ Stopping stepNumber $stepNumber, stepsNumber $stepsNumber")
        stopTest(ctx.log)
      } else {

        ctx.log.info(s"++ NextStep $stepNumber, working virtual users $workingTesters")

        ctx.self ! LetGo
      }
    }
  }
}
