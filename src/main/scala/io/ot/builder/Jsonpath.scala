/*
 * Declares a JSONPath check with an optional operator, expected value, name and limit.
 */
package io.ot.builder

import io.ot.FirstAndAll

case class Jsonpath(query: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First)
