/*
 * Defines the service's message protocol and its front-end actor. Callers send Commands that carry
 * a replyTo, and the service spawns one anonymous DataRequestor per Command to do the round trip
 * with the shared worker actor. The service keeps no per-request state, so requests run
 * concurrently and each reply goes straight from its requestor to the caller.
 */
package io.ot

import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.apache.pekko.actor.typed.{ ActorRef, Behavior }
import io.ot.api.exception.ActionException

/**
 * backend Service for [[DataWorker]]
 */
object DataSourceService {

  sealed trait Command                                  extends CborSerializable
  sealed trait Response                                 extends CborSerializable
  final case class NextUnique(
    typeSource: String,
    request: String,
    replyTo: ActorRef[Response])                        extends Command
  final case class Rand(
    typeSource: String,
    request: String,
    replyTo: ActorRef[Response])                        extends Command
  /**
   * options and k are passed through unchanged to DataWorker.Open by the requestor.
   */
  final case class Open(
    typeSource: String,
    request: String,
    options: Map[String, Any],
    k: Int,
    replyTo: ActorRef[Response])                        extends Command
  final case class Close(
    typeSource: String,
    request: String,
    replyTo: ActorRef[Response])                        extends Command
  final case class Check(replyTo: ActorRef[Response])   extends Command
  case object Stop                                      extends Command

  final case class JobResult(dataset: Map[String, Any]) extends Response
  final case class Opened(key: String, request: String) extends Response
  final case class Closed(key: String, request: String) extends Response
  final case class Ready(family: String)                extends Response
  case object Timeout                                   extends Response
  final case class JobFailed(var ex: Throwable)         extends Response {
    // wrap the cause into an ActionException; if that fails, keep whatever was thrown
    try throw ActionException("JobFailed", ex)
    catch { case e: Throwable => ex = e }
  }

  def apply(workers: ActorRef[DataWorker.Command]): Behavior[Command] =
    Behaviors.setup { ctx =>
      // No Terminated handler is defined, so if the watched worker stops, this service fails with
      // a DeathPactException instead of spawning requestors that would wait for a worker that no
      // longer exists.
      ctx.watch(workers)
      Behaviors.receiveMessage {
        // Stop is also a Command, so it must be matched before the catch-all case; otherwise it
        // would be handed to a DataRequestor, which has no branch for it.
        case Stop => Behaviors.stopped
        case message: Command =>
          ctx.spawnAnonymous(DataRequestor(workers, message))
          Behaviors.same
      }
    }
}
