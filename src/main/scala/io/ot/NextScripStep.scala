/*
 * Self-message telling a Scripter to run its current script step.
 */
package io.ot

case object NextScripStep
