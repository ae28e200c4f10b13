/*
 * Message that ends an iteration and carries the number of requests still left.
 */
package io.ot

case class EndIteration(counter: Int)
