/*
 * Holds a string-to-string map, which the companion builds from varargs pairs.
 */
package io.ot.builder

class Xml (val namespaces: Map[String, String])

object Xml {
  /**
   * For a repeated key, toMap keeps the last pair's value.
   */
  def apply(namespaces: (String, String)*): Xml = new Xml(namespaces.toMap)
}
