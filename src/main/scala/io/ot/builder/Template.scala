/*
 * Collects name-value replacements and turns them into an OTTemplate request when make is called.
 */
package io.ot.builder

import io.ot.api.OTTemplate
import io.ot.{Dict => D}

class Template(val replacements : Array[(String, Any)]) extends Request {
  def make = OTTemplate(D() ++ replacements)
}

object Template {
  def apply(seq: (String, Any)*) = new Template(seq.toArray)
}
