/*
 * Holds a loop definition: a condition, given either as a function or as a string name, plus its
 * load of steps, an exit flag and an optional counter name.
 */
package io.ot.builder

class AsLongAs(val cond: () => Boolean,
               val nameCond: String,
               val exitASAP: Boolean,
               val load: Load,
               val counterName: String)

object AsLongAs {
  def apply(condition: Any, counterName: String = "", exitASAP: Boolean = true, l: Any*) =
    // Exactly one of cond and nameCond is set and the other is left null; any other condition type
    // throws a MatchError.
    condition match {
      case cond: Function0[Boolean] @unchecked =>
        new AsLongAs(cond, null, exitASAP, new Load(l.toArray), counterName)
      case cond: String =>
        new AsLongAs(null, cond, exitASAP, new Load(l.toArray), counterName)
    }

  def apply(l: Seq[Any], condition: Any, counterName: String, exitASAP: Boolean) =
    condition match {
      case cond: Function0[Boolean] @unchecked =>
        new AsLongAs(cond, null, exitASAP, new Load(l.toArray), counterName)
      case cond: String =>
        new AsLongAs(null, cond, exitASAP, new Load(l.toArray), counterName)
    }
}
