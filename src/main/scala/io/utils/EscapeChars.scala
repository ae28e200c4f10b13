package io.utils

import com.fasterxml.jackson.core.io.JsonStringEncoder

object EscapeChars {

  /**
   * Escapes quotes, backslashes and control characters for use inside a JSON string; the
   * surrounding quotes are not added.
   */
  def forJSON(s: String): String = new String(JsonStringEncoder.getInstance.quoteAsString(s))

  /**
   * Replaces &, <, > and " with XML entities, for element text and attribute values.
   */
  def forXML(s: String): String = scala.xml.Utility.escape(s)
}
