/*
 * Case class pairing a string with a saveIndexesAs name, which is the empty string when omitted.
 */
package io.ot.builder

case class SubStr(str: String, saveIndexesAs: String = "")
