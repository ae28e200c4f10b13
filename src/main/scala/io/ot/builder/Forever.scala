/*
 * Builds an AsLongAs whose condition always returns true, with the scripts wrapped in a Load.
 */
package io.ot.builder

import io.ot.Script

object Forever {
  def apply(counterName: String = "")(l: Script*): AsLongAs = apply(l.toSeq, counterName)

  def apply(l: Seq[Script], counterName: String): AsLongAs = {
    val cond = () => {true}
    new AsLongAs(cond, null, false, new Load(l.toArray), counterName)
  }
}
