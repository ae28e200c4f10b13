/*
 * Case class pairing a string with a saveAs name, which is the empty string when omitted.
 */
package io.ot.builder

case class SubStrCount(str: String, saveAs: String = "")
