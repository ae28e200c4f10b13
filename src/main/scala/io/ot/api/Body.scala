/*
 * Shared shape of a request that has a target, body and headers; _repUrl is true for a non-null,
 * non-String url.
 */
package io.ot.api

import scala.collection.mutable

trait Body {

  def url: Any

  def body: String

  def headers: mutable.Map[String, String]

  def _repUrl: Boolean = url != null && !url.isInstanceOf[String]

}
