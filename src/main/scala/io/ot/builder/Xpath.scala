package io.ot.builder

import io.ot._

/**
 * Only xpath is required; the other fields default to false (present), null, no saveAs name and First.
 */
case class Xpath(xpath: String, op: Any = false, expected: Any = null, saveAs: String = "", limit: Any = FirstAndAll.First)
