package io

import scala.collection.mutable

package object utils:
  /**
   * Insertion-ordered mutable map from names to values, as MapExt reads and writes it.
   */
  type Dict = mutable.LinkedHashMap[String, Any]
