/*
 * Shares an insertion-ordered, string-keyed mutable map alias and two enums across io.ot.
 */
package io

import scala.collection.mutable

package object ot:
  /**
   * Lets callers build maps with Dict(...) as well as name the type.
   */
  val Dict = mutable.LinkedHashMap
  type Dict = mutable.LinkedHashMap[String, Any]

  enum CheckOperator:
    case Eq, Ne, Gt, Lt, Le, Ge, In, NotIn, Exists, NotExists

  enum FirstAndAll:
    case First, All
