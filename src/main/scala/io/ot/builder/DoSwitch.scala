package io.ot.builder

class DoSwitch(val cond: () ⇒ Boolean, val nameCond: String, val l: Seq[Any])

object DoSwitch {
  def apply(condition: Any, l: Any*): DoSwitch = DoSwitch(l.toSeq, condition)

  /**
    * the condition is either a function or the name of one
    */
  @inline
  def apply(l: Seq[Any], condition: Any): DoSwitch = condition match {
    // Unlike the other builders, the steps stay a plain Seq and are not wrapped in a Load.
    case f: (() => Boolean) => new DoSwitch(f, null, l)
    case s: String => new DoSwitch(null, s, l)
  }

}
