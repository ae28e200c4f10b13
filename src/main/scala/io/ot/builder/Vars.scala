/*
 * Alternate entry point that builds the same Template from name-value pairs.
 */
package io.ot.builder

object Vars {
  def apply(seq: (String, Any)*) = new Template(seq.toArray)
}
