/*
 * Holds a url and a connect timeout that defaults to 0.
 */
package io.ot.api

case class OTWsOpen(url: String, connectTimeout: Long = 0) extends OTRequest {
  override def toString: String = s"OTWsOpen(url: $url)"
}
