/*
 * Caches resource lookups by path, so each path is resolved once per cache and the stored
 * Validation, whether success or failure, is reused.
 */
package io.utils

import io.ot.commons.validation.Validation
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

trait ResourceCache {

  private val resourceCache = new ConcurrentHashMap[String, Validation[Resource]]

  /**
   * The directory is not part of the key, so a later call with another directory returns the first
   * result for that path.
   */
  def cachedResource(customResourcesDirectory: Option[Path], path: String): Validation[Resource] =
    resourceCache.computeIfAbsent(path, p => Resource.resolveResource(customResourcesDirectory, p))

}
