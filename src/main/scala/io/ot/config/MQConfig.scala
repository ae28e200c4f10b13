/*
 * Declares a component name, optional credentials, context entries, transaction flag and
 * acknowledge mode.
 */
package io.ot.config

trait MQConfig {
  def componentName: String

  def login: Option[String]

  def password: Option[String]

  def context: Map[String, String]

  def transacted: Option[Boolean]

  def acknowledgeMode: Option[Int]

}
