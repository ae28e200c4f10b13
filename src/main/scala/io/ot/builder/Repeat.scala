/*
 * Builds a repeat step whose count is an Int, Long or String. Numbers fill times and leave stimes
 * null. A String fills stimes and sets times to zero. The varargs form forwards its items as a
 * Seq.
 */
package io.ot.builder

class Repeat private(val times: Long, val stimes: String, val counterName: String, val load: Load)

object Repeat {
  def apply(times: Any, counterName: String, l: Any*): Repeat = Repeat(l.toSeq, times, counterName)

  def apply(l: Seq[Any], times: Any, counterName: String): Repeat =
    times match {
      case v: Int => new Repeat(v, null, counterName, new Load(l.toArray))
      case v: Long => new Repeat(v, null, counterName, new Load(l.toArray))
      case v: String => new Repeat(0L, v, counterName, new Load(l.toArray))
      case _ => ???
    }
}
