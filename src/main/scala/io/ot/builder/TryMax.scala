/*
 * Builds TryMax values from a times argument and items wrapped in a Load. An Int goes into times,
 * a String into stimes with times set to 0.
 */
package io.ot.builder

import io.ot.api.exception.ActionException

object TryMax {

  /**
   * The curried form lets the items follow as varargs.
   */
  def apply(times: Any, counterName: String = "")(l: Any*): TryMax = apply(l.toSeq, times, counterName)

  // times is either a fixed count (Int) or an expression resolved later (String)
  def apply(l: Seq[Any], times: Any, counterName: String): TryMax = times match {
    // stimes stays null here, so readers must check it before use.
    case i: Int => new TryMax(i, null, counterName, new Load(l.toArray))
    case s: String => new TryMax(0, s, counterName, new Load(l.toArray))
    // Any other type, such as a Long, is rejected with an ActionException.
    case _ => throw ActionException("TryMax times " + times + " must be Int or String")
  }
}

class TryMax(val times: Int,
             val stimes: String,
             val counterName: String,
             val load: Load)
