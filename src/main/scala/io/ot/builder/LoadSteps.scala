/*
 * Collects zero-argument functions, without calling them, into a Load in argument order.
 */
package io.ot.builder

object LoadSteps{
  def apply(l: (()=>Any) *) = {
    new Load(l.toArray)
  }
}
