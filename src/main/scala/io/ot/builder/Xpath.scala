package io.ot.builder

import io.ot._

/**
 * Only xpath is required; the other fields default to Present, null, no saveAs name and First.
 */
case class Xpath(xpath: String, op: Op = Present, expected: Any = null, saveAs: String = "", limit: FirstAndAll = First)
