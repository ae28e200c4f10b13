/*
 * Sent to the tester when an iteration ends in OPEN state, with its finish count.
 */
package io.ot

case class OpenedConnectors(counter: Int)
