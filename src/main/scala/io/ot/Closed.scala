/*
 * Message reporting closed connectors, with each string triple paired with a response reference.
 */
package io.ot

import org.apache.pekko.actor.typed.ActorRef
import io.ot.DataSourceService.Response

case class Closed(ds: List[(String, String, String, ActorRef[Response])])
