// Stand-in for the SSH library com.decodified.scalassh, which is not served on Maven Central.
// It only holds the configuration values io.ot.Library reads; no SSH connection is made.
package com.decodified.scalassh

final class PasswordProducer(val password: String)

object PasswordProducer {
  def fromString(password: String): PasswordProducer = new PasswordProducer(password)
}
