package io.ot.builder

import scala.concurrent.duration.Duration

/**
  * it's a loop while duration is not end.
  *
  * @param duration    loop duration, or `null` when it is given by name
  * @param nameDur     the name of the loop duration
  * @param exitASAP    `true` if it should leave the steps `ASAP` when time elapsed (default = true)
  * @param load        the steps
  * @param counterName the name of a loop counter for getting value at runtime
  */
class During(val duration: Duration, val nameDur: String, val exitASAP: Boolean, val load: Load, val counterName: String)
object During {
  /**
   * exitASAP defaults to true here, but the Seq overload has no default. counterName defaults to
   * empty.
   */
  def apply(duration: Any, counterName: String = "", exitASAP: Boolean = true)(l: Any*) = duration match {
    case d: Duration => new During(d, null, exitASAP, new Load(l.toArray), counterName)
    // A name leaves duration null; a duration of any other type throws MatchError.
    case n: String => new During(null, n, exitASAP, new Load(l.toArray), counterName)
  }

  def apply(l: Seq[Any], duration: Any, counterName: String, exitASAP: Boolean): During = duration match {
    case d: Duration => new During(d, null, exitASAP, new Load(l.toArray), counterName)
    case n: String => new During(null, n, exitASAP, new Load(l.toArray), counterName)
  }
}
