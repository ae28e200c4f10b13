/*
 * Case class with the same fields and defaults as SubStrCount, but a separate type, so instances
 * of the two never compare equal.
 */
package io.ot.builder

case class SubStrCounto(str: String, saveAs: String = "")
