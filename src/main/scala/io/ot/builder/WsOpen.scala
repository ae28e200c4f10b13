/*
 * Pairs a URL string with an untyped timeout that defaults to 0.
 */
package io.ot.builder

case class WsOpen(url: String, timeout: Any = 0)
