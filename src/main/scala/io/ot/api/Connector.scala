/*
 * Named connector contract: builds executor actor Props and derives a string key per request and
 * step.
 */
package io.ot.api

import org.apache.pekko.actor.{ActorRef, Props}

trait Connector {
  def name: String

  /**
   * Drops a leading "name:" prefix and leaves other endpoints unchanged; with name "http",
   * "http:x" becomes "x".
   */
  def stripPrefix(fullEndpoint: String): String =
    fullEndpoint.stripPrefix(s"$name:")

  def executorProps(idStep: Int, connector: ActorRef, send: Boolean): Props

  def key(request: OTRequest, idStep: Int): String
}
