package io.ot.commons.check

import java.util.regex.Pattern

import io.ot.commons.LruCache

/**
 * Compiles regular expressions, keeping at most cacheMaxCapacity compiled patterns for reuse.
 */
class Patterns(cacheMaxCapacity: Int) {

  private val cache = new LruCache[String, Pattern](cacheMaxCapacity)

  def compilePattern(pattern: String): Pattern = cache.getOrElseUpdate(pattern, Pattern.compile(pattern))
}
