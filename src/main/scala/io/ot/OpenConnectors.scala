/*
 * First start of a Scripter with its hits count and probe flag; the Scripter reads its start time
 * from the clock.
 */
package io.ot

case class OpenConnectors(hitsCount: Long, probe: Boolean, start: Long)
