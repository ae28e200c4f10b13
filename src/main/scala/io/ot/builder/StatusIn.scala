package io.ot.builder

/**
 * Calling with no arguments is allowed and yields an empty expected.
 */
case class StatusIn(expected: Int*)
