/*
 * Message that starts an iteration, carrying the probe flag.
 */
package io.ot

case class BeginIteration(probe: Boolean)
