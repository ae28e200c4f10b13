/*
 * Builds a message entry that always holds the encoding, holds the body only when non-null, and
 * holds headers according to their runtime type.
 */
package io.ot.builder

import io.ot.{Dict => D}

import scala.collection.mutable

case class Message(body: Any, headers: Any = null, encoding: String = "UTF-8") {
  def make = {
    val ret = D[String, Any]()
    // A String is stored as is, maps are copied, and null adds nothing; any other type throws a
    // MatchError.
    headers match {
      case s: String => ret("headers") = s
      case d: mutable.LinkedHashMap[String, Any] => ret("headers") = D[String, Any]() ++ d
      case m: Map[String, Any] => ret("headers") = D[String, Any]() ++ m
      case null =>
    }
    if (body != null) ret("body") = body
    ret("encoding") = encoding
    ret
  }
}
