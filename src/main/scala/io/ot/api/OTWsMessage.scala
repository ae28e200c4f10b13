/*
 * Wraps one message of any type with a timeout that defaults to 0.
 */
package io.ot.api

case class OTWsMessage(message: Any, timeout: Long = 0) extends OTRequest {
  override def toString: String = s"OTWsMessage"
}
