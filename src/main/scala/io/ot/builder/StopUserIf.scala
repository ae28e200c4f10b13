/*
 * Case class holding one condition string, so two instances are equal when their strings match.
 */
package io.ot.builder

case class StopUserIf(condition: String)
