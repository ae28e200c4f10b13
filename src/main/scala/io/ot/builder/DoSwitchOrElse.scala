/*
 * Builds a switch step holder with a fallback branch: the condition, a function or a name, fills
 * either cond or nameCond and leaves the other null.
 */
package io.ot.builder

class DoSwitchOrElse(val cond: () ⇒ Boolean, val nameCond: String, val l: Seq[Any], val elseLoad: Load)
object DoSwitchOrElse {
  def apply(condition: Any)(l: Any*)(elseSeq: Any*): DoSwitchOrElse = DoSwitchOrElse(l.toSeq, elseSeq.toSeq, condition)

  /**
    * the condition is either a function or the name of one
    */
  @inline
  def apply(l: Seq[Any], elseSeq: Seq[Any], condition: Any): DoSwitchOrElse = condition match {
    // Only the else steps are wrapped in a Load, while the switch steps l are kept as a plain Seq.
    case cond: (() ⇒ Boolean) ⇒ new DoSwitchOrElse(cond, null, l, new Load(elseSeq.toArray))
    case cond: String ⇒ new DoSwitchOrElse(null, cond, l, new Load(elseSeq.toArray))
  }

}
