/*
 * Holds a regex check's pattern, with defaults: op false, expected null, empty saveAs, first-match
 * limit.
 */
package io.ot.builder

import io.ot.FirstAndAll

case class Regex(pattern: String,
                                  op: Any = false,
                                  expected: Any = null,
                                  saveAs: String = "",
                                  limit: Any = FirstAndAll.First)
