/*
 * A message that carries a key, a connector ActorRef and a name, with send true unless given
 * otherwise.
 */
package io.ot.api

import org.apache.pekko.actor.ActorRef

final case class OpenedConnector(key: String, connector: ActorRef, name: String, send: Boolean = true)
