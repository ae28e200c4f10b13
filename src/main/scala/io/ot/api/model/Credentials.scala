/*
 * Username and password pair; as a case class it compares by value.
 */
package io.ot.api.model

final case class Credentials(username: String, password: String)
