/*
 * Repeat run of a Scripter that skips the init steps; start seeds its timing only on the first
 * run.
 */
package io.ot

case class RunScript(finishCount: Int, probe: Boolean, id: Long, start: Long)
