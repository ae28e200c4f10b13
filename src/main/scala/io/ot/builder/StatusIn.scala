package io.ot.builder

/**
 * Each status is an Int or an expression string giving an Int. Calling with no arguments is
 * allowed and yields an empty expected.
 */
case class StatusIn(expected: Any*)
