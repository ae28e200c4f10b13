// Stand-in for the SSH library com.decodified.scalassh, which is not served on Maven Central.
// It only holds the configuration values io.ot.Library reads; no SSH connection is made.
package com.decodified.scalassh

trait HostKeyVerifier

object HostKeyVerifiers {
  /** Names the check of host keys against known_hosts; the stand-in checks nothing. */
  case object KnownHosts extends HostKeyVerifier
}
