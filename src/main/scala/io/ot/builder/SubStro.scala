/*
 * Pairs a string with a saveIndexesAs name, which defaults to empty.
 */
package io.ot.builder

case class SubStro(str: String, saveIndexesAs: String = "")
