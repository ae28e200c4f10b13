/*
 * Message that runs one iteration, where counter is the number of requests left.
 */
package io.ot

case class NextIteration(counter: Int)
