/*
 * Wraps save entries in a list. The string overloads store one tuple, with or without opt.
 */
package io.ot.builder

class Save(val vars: List[Serializable])

object Save {
  def apply(vars: Serializable*): Save = new Save(vars.toList)
  def apply(req: String, saveAs: String, opt: Boolean): Save = new Save(List((req, saveAs, opt)))
  def apply(req: String, saveAs: String): Save = new Save(List((req, saveAs)))
}
