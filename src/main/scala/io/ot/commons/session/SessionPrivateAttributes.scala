/*
 * Holds one constant string used as a prefix for private attribute names.
 */
package io.ot.commons.session

object SessionPrivateAttributes {

  val PrivateAttributePrefix: String = "gatling."

}
