/*
 * Case class wrapping one expected value of any type, with structural equality.
 */
package io.ot.builder

case class StatusIs(expected: Any)
