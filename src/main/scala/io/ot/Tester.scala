/*
 * An untyped Pekko actor that runs one tester through open, an iteration loop and close. initTest
 * fills the script's context, creates a child Scripter and asks it to open connectors. The first
 * OpenedConnectors is reported to the node, and after that Begin/Next/EndIteration pass
 * requestsNum (-1 for no limit) until it runs out and close() is called. StopTest only sets flags,
 * so the next step closes. Closed then either runs initTest again or reports and stops the actor.
 */
package io.ot

import org.apache.pekko.actor.typed.{ActorRef => TypedActorRef}

import org.apache.pekko.actor.{Actor, ActorRef, PoisonPill, Props}
import org.apache.pekko.event.Logging
import io.ot.Predef._
import io.ot.TestersNode._
import io.ot.Types.{TesterId, TesterNum}
import io.ot.{DataSourceService => ds}
import io.utils.MapExt

import scala.collection.mutable
import scala.language.postfixOps

class Tester(testerNum: TesterNum, script: Script, _requestsNum: Int, onlyRead: Boolean, nodeNum: Int,
             statTemplate: Boolean, node: TypedActorRef[TestersNode.NodeCommand], rps: Double,
             client: TypedActorRef[Client.ClientCommand], pacingReserve: Double,
             dataProxies: Map[String, TypedActorRef[ds.Command]],
             statRequests: Boolean, kShareData: PosInt, stopIfError: Boolean, considerOpening: Boolean,
             start: Timestamp) extends Actor {
  var probe = false
  /**
   * count numbers every RunScript sent and is never reset, even on a reopen; requestsNum is the
   * number of requests left, where -1 means no limit.
   */
  var count = 0L; var requestsNum = _requestsNum
  import context._
  private val log = Logging(context.system, this)
  log debug s"The tester $testerNum has been created"

  var sourceVariables: mutable.LinkedHashMap[String, Any] = null
  /**
   * Child Scripter, set by initTest; a reopen replaces it with a new child.
   */
  var scriptRunner: ActorRef = null
  var testerIndex: TesterId = 0
  var stopping = false
  var reOpen = false
  /**
   * Holds the StopTest value plus one and is passed to OpenConnectors.
   */
  var hitsCount = 0L
  /**
   * Once set, Closed skips the Tested report, because the node has already been sent a failure.
   */
  var failure = false

  var sendOpen = true

  /**
   * Only a positive count is decremented, so 5 becomes 4 while 0 and -1 stay as they are.
   */
  def close(): Unit = {
    if (requestsNum > 0) requestsNum -= 1
    log debug s">> tester $testerNum send CloseConnectors to $scriptRunner"

    scriptRunner ! CloseConnectors
  }

  def receive: Receive = {
    case needTesters: NeedTesters =>
      node ! needTesters

    case Open(index, p) =>
      testerIndex = index
      probe = p
      if (log isDebugEnabled) log info s">> tester $testerNum got Open"
      initTest()

    case OpenedConnectors(count) =>
      if (log isDebugEnabled) log info s">> tester $testerNum got OpenedConnectors, send to $node OpenedTester testerIndex=$testerIndex"

      // sendOpen is never set back to true, so only the first opening reaches the node.
      if (sendOpen) {
        sendOpen = false
        node ! OpenedTester(testerIndex, self, start)
      } else
      // A reopen (initTest has cleared reOpen): the countdown resumes from the requests left after
      // the close; the new Scripter's count starts at 0.
      self ! EndIteration(requestsNum)

    case BeginIteration(p) =>
      if (log isDebugEnabled) log info s">> tester BeginIteration $testerNum probe $p"
      probe = p

      if (stopping) {
        close()
      } else if (considerOpening && !p) {
        self ! NextIteration(if (requestsNum <= -1) -1 else if (requestsNum == 0) 0 else requestsNum - 1)
      } else if (requestsNum > 0 || requestsNum == -1) { // -1 means no request limit
        self ! NextIteration(requestsNum)
      }
      else {
        close()
      }

    case NextIteration(count) =>
      requestsNum = count
      if (log.isDebugEnabled || Library.debugStartTime) log info s">> tester NextIteration $testerNum hits count ${this.count}"
      // With this.count at 2, RunScript gets 3 as its running number.
      if (count > 0 || count == -1) { // -1 means no request limit
        this.count += 1
        scriptRunner ! RunScript(count, probe, this.count, start)
      } else {
        close()
      }

    case EndIteration(count) =>
      requestsNum = count
      if (log isDebugEnabled) log info s"tester EndIteration $testerNum >> tested count $count"
      if (stopping) {
        close()
      } else {
        // Counts down: 3 sends NextIteration(2), 1 or 0 closes, and -1 loops until StopTest.
        if (count == -1) self ! NextIteration(count)
        else if (count > 1) self ! NextIteration(count - 1)
        else close()
      }

    // Nothing closes here; the next Begin or EndIteration sees stopping and calls close().
    case StopTest(reOpenFlag, hitsCount) =>
      log info s">> tester $testerNum set stopping, reOpen $reOpenFlag, hitsCount $hitsCount"
      stopping = true
      this.hitsCount = hitsCount + 1
      reOpen = reOpenFlag

    case Closed(ds) =>
      // A nonzero count includes -1, so unlimited testers always reopen when reOpen is set.
      if (reOpen && requestsNum != 0) {
        initTest()
      } else {
        if (log isDebugEnabled) log info s">> tester $testerNum Closed"
        if (!failure) {
          node ! Tested(self, ds)
        }
        else log info s">> failed tester $testerNum Closed"
        // The actor stops whether or not the run failed.
        self ! PoisonPill
      }

    case io.ot.TestFailure(ex, ds) =>
      log error s">> Test failure tester $testerNum, closing..."
      node ! TestersNode.TestFailure(ex, self, ds, testerIndex)
      close()
      // Set in the same message handling, so it is in place before any later Closed is handled.
      failure = true

    case io.ot.OpenFailure(ex) =>
      log error s">> Open failure tester $testerNum, closing..."
      node ! TestersNode.OpenFailure(ex, self, start, testerIndex)
      close()
      failure = true

    case x => log.error(s"Tester got the undefended message $x")
  }

  /**
   * The tester keys are written after Library.vars, so they override library entries with the same
   * name.
   */
  def initTest(): Unit = {
    stopping = false
    reOpen = false
    script.__h.node = node
    Library.vars foreach { case (k, v) => script.__h.initTestContext(k) = v }
    script.__h.initTestContext("testerNum") = testerNum
    script.__h.initTestContext("nodeNum") = nodeNum
    script.__h.initTestContext("scriptName") = script.name
    script.tc.asInstanceOf[TestContextImpl]._variables = MapExt.clone(script.__h.initTestContext.variables)
    // Created through context, so the Scripter is a child of this actor.
    scriptRunner = actorOf(Props(new Scripter(testerNum, script, self, node,
      statTemplate, rps, client, pacingReserve, dataProxies, statRequests, kShareData, stopIfError, considerOpening)))
    scriptRunner ! OpenConnectors(hitsCount, probe, start)
  }
}
