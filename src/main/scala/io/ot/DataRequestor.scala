/*
 * A short-lived actor that handles a single request: it forwards one DataSourceService command to
 * the worker actor and relays the worker's first answer back to the original caller. The worker
 * replies through a message adapter, which turns DataWorker replies into this actor's own Event
 * type. getReply then maps that Event to a DataSourceService Response and stops the actor. A
 * three-second receive timeout makes sure the caller gets a JobFailed even if the worker never
 * answers.
 */
package io.ot

import io.ot.DataWorker.{ DataSet, Reply }

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ActorRef, Behavior}
import io.ot.DataSourceService._
import io.ot.api.exception.ActionException

object DataRequestor {

  /**
   * These names shadow the imported DataSourceService responses, so getReply qualifies the ones
   * it sends.
   */
  sealed trait Event
  case object Timeout extends Event
  case class CalculationComplete(dataset: Map[String, Any]) extends Event
  case class Opened(typeSource: String, request: String) extends Event
  case class Closed(typeSource: String, request: String) extends Event
  case class Ready(family: String) extends Event
  case class Error(throwable: Throwable) extends Event

  def apply(
      workers: ActorRef[DataWorker.Command],
      msg: DataSourceService.Command): Behavior[Event] = {
    Behaviors.setup { ctx =>
      import scala.concurrent.duration._
      // If no message arrives within three seconds, Timeout is delivered to this actor; getReply
      // answers it with JobFailed and stops, so the caller is never left waiting indefinitely.
      ctx.setReceiveTimeout(3.seconds, Timeout)
      // This adapter is passed to the worker as its replyTo, so worker replies land in this
      // actor's mailbox as Events; for example, DataWorker.DataSet(m) arrives here as
      // CalculationComplete(m).
      val responseAdapter = ctx.messageAdapter[Reply] {
        case DataSet(dataset)               => CalculationComplete(dataset)
        case DataWorker.Opened(ts, request) => Opened(ts, request)
        case DataWorker.Closed(ts, request) => Closed(ts, request)
        case DataWorker.Ready(family)       => Ready(family)
        case DataWorker.Error(e)            => Error(e)
      }
      // Each branch sends the matching worker command and then waits for exactly one reply;
      // NextUnique maps to DataWorker.Next. Stop has no branch because DataSourceService stops
      // itself on Stop and never spawns a requestor for it.
      msg match {
        case Rand(typeSource, request, replyTo) =>
          workers ! DataWorker.Rand(typeSource, request, responseAdapter)
          getReply(replyTo)
        case NextUnique(typeSource, request, replyTo) =>
          workers ! DataWorker.Next(typeSource, request, responseAdapter)
          getReply(replyTo)
        case Open(typeSource, request, options, k, replyTo) =>
          workers ! DataWorker.Open(typeSource, request, options, k, responseAdapter)
          getReply(replyTo)
        case Close(typeSource, request, replyTo) =>
          workers ! DataWorker.Close(typeSource, request, responseAdapter)
          getReply(replyTo)
        case Check(replyTo) =>
          workers ! DataWorker.Check(responseAdapter)
          getReply(replyTo)
      }
    }
  }

  /**
   * Every case answers replyTo exactly once and then stops, so any later worker reply or timeout
   * never reaches the caller.
   */
  def getReply(replyTo: ActorRef[Response]): Behavior[Event] =
    Behaviors.receiveMessage {
      case Ready(family) =>
        replyTo ! DataSourceService.Ready(family)
        Behaviors.stopped
      case Opened(ts, request) =>
        replyTo ! DataSourceService.Opened(ts, request)
        Behaviors.stopped
      case Closed(ts, request) =>
        replyTo ! DataSourceService.Closed(ts, request)
        Behaviors.stopped
      case CalculationComplete(dataset) =>
        replyTo ! JobResult(dataset)
        Behaviors.stopped
      case Error(throwable) =>
        replyTo ! JobFailed(throwable)
        Behaviors.stopped
      case Timeout =>
        replyTo ! JobFailed(ActionException("Timeout, service unavailable"))
        Behaviors.stopped
    }

}
