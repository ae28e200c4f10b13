package io.ot

import io.ot.TestersNode.NodeCommand
import io.ot.api.exception.ActionException
import org.apache.pekko.actor.typed.ActorRef
import org.apache.pekko.actor.typed.receptionist.Receptionist

import scala.collection.mutable.SortedMap

object Client {

  sealed trait Event

  sealed trait ClientCommand extends CborSerializable

  case class ServiceResponse(result: ClientCommand) extends Event

  case class ListingResponse(listing: Receptionist.Listing) extends Event

  case class AdaptedWeight(weight: Option[Weight]) extends Event

  case object LetGo extends Event

  case object NextStep extends Event

  final case class BeenResetNode(node: ActorRef[NodeCommand]) extends ClientCommand

  final case class NeedTesters(scriptName: String, ratio: Double) extends ClientCommand

  final case class TestFinish(node: ActorRef[NodeCommand], ds: Set[(String, String, String, ActorRef[DataSourceService.Response])]) extends ClientCommand

  final case class BuildErrorStopTest(node: ActorRef[NodeCommand], var ex: Throwable) extends ClientCommand {
    // wrap the cause so that it carries a stack trace from here
    try throw ActionException("Open Error", ex)
    catch {
      // After construction ex holds the ActionException wrapper, not the argument; the throwable
      // passed in is reachable only as its cause.
      case e: Throwable => ex = e
    }
  }

  final case class Stopping(message: String, crash: Boolean) extends ClientCommand

  /**
   * Mutable sorted map, so per-request stats iterate in request-name order.
   */
  final case class TransactionStatData(transactionStatData: StatData, requestStat: SortedMap[String, StatData])

  final case class StatData(name: String, sb: Long, rb: Long, mean: Double, deviation: Double, min: Double, max: Double, proc: Map[String, Long], count: Int, countError: Int, errors: List[(String, String, String)], start: Long, finish: Long)

  final case class ScriptStat(transactionStat: RequestStat, id: String, requests: List[RequestStat]) extends ClientCommand

  /**
   * taken is a constructor parameter, so setting it changes equals and hashCode; don't flip it
   * while the value is held in a hashed set or used as a map key.
   */
  final case class RequestStat(start: Long, finish: Long, requestsCount: Int, countError: Int, name: String, errors: List[(String, String, String)], time: Long, sb: Long, rb: Long, var taken: Boolean = false)

  final case class TesterStarted(start: Long) extends ClientCommand

  case object StoppedTester extends ClientCommand

  final case class KafkaLagReply(url: String, tl: Long) extends ClientCommand

  /**
   * ping is part of equality too; mutating it moves a Weight inside hashed collections.
   */
  final case class Weight(node: ActorRef[TestersNode.NodeCommand], value: Double, host: String, var ping: Long = 0) extends ClientCommand

  final case class AllTestersOpened(node: org.apache.pekko.actor.typed.ActorRef[TestersNode.NodeCommand], testersNum: Int, start: Long) extends ClientCommand

  final case class OpenFailure(var ex: Throwable, node: org.apache.pekko.actor.typed.ActorRef[TestersNode.NodeCommand]) extends ClientCommand {
    try throw ex
    catch {
      case e: Throwable => ex = e
    }
  }

  final case class TestFailure(var ex: Throwable, node: ActorRef[NodeCommand]) extends ClientCommand {
    // As in BuildErrorStopTest, ex is replaced by the wrapper during construction, so readers of
    // ex must look at its cause for the original failure.
    try throw ActionException("TestFailure", ex)
    catch {
      case e: Throwable => ex = e
    }
  }

  final case class KafkaQueue(url: String) extends ClientCommand

  case object Tick extends Event

  case object TickData extends Event

  case object StopTest extends Event

  case object StopCluster extends Event

  case object MinuteStats extends Event

  /**
   * Ready to work test scenario
   */
  case class Ready(family: String) extends Event
}
