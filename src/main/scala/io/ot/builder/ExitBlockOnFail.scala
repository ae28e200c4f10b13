/*
 * Packs the given steps into a Load and wraps them in a TryMax whose first argument is 1.
 */
package io.ot.builder

object ExitBlockOnFail {
  def apply(l: Any*): TryMax = new TryMax(1, null, "", new Load(l.toArray))
}
