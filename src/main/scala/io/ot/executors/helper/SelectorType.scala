/*
 * Enumerates selector kinds, each paired with the string that its toString returns.
 */
package io.ot.executors.helper

object SelectorType extends Enumeration {
  type SelectorType = Value
  /**
   * Given no explicit name, so Enumeration takes it from the field: Id.
   */
  val Id                = Value
  val Sql               = Value("_SQL_")
  val XPath             = Value("_XPATH_")
  val corrId            = Value("JMSCorrelationID")
  val messId            = Value("JMSMessageID")
  val listId            = Value("JMSId")
}
