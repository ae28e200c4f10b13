/*
 * Pairs a text string with an untyped timeout that defaults to integer zero.
 */
package io.ot.builder

case class WsTextMessage(text: String, timeout: Any = 0)
