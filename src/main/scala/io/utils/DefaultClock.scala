package io.utils

/**
 * Epoch-millis clock. nanoToMillis maps System.nanoTime values onto the same base as nowMillis,
 * through one pair of readings taken at construction, so both kinds of timestamp agree and
 * neither moves when the wall clock is set.
 */
class DefaultClock {

  private val nanoReference = System.nanoTime()
  private val millisReference = System.currentTimeMillis()

  def nowMillis: Long = nanoToMillis(System.nanoTime())

  def nanoToMillis(nanoTime: Long): Long = millisReference + (nanoTime - nanoReference) / 1000000
}
