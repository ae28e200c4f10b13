/*
 * Pairs untyped bytes with an untyped timeout that defaults to 0.
 */
package io.ot.builder

case class WsBinaryMessage(bytes: Any, timeout: Any = 0)
