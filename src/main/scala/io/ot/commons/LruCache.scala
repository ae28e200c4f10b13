package io.ot.commons

/**
 * A thread-safe cache holding at most maxSize entries; the least recently used entry goes first.
 * A maxSize of 0 or less caches nothing.
 */
private[ot] class LruCache[K, V](maxSize: Int) {

  private val map = new java.util.LinkedHashMap[K, V](16, 0.75f, true) {
    override def removeEldestEntry(eldest: java.util.Map.Entry[K, V]): Boolean = size() > maxSize
  }

  def getOrElseUpdate(key: K, compute: => V): V =
    if (maxSize <= 0) {
      compute
    } else {
      map.synchronized {
        val cached = map.get(key)
        if (cached != null) cached
        else {
          val value = compute
          map.put(key, value)
          value
        }
      }
    }
}
