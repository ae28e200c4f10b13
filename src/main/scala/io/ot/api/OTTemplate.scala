/*
 * Carries an ordered map of replacements; toString prints only that map.
 */
package io.ot.api

import io.utils.MapExt

import scala.collection.mutable

case class OTTemplate(replacements: mutable.LinkedHashMap[String, Any]) extends OTRequest {

  override def toString: String = MapExt.mkString(replacements)
}
