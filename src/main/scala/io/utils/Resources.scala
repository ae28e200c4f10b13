package io.utils

import org.slf4j.LoggerFactory

import scala.language.reflectiveCalls
import scala.util.control.NonFatal

object Resources {
  lazy val log = LoggerFactory.getLogger(this.getClass)

  /**
   * The using method takes a list of resources with a close method and a block and makes sure to close
   * all the resources once the block has finished, whether it returned or threw an exception.
   * Errors while closing are logged, not rethrown.
   */
  def using[T](resources: { def close(): Unit }*)(block: => T) = {
    try {
      block
    }
    finally {
      // Resources close in the order given, each in its own try, so one failing close does not
      // stop the rest.
      resources foreach { r =>
        log.debug("Close resource " + r)
        try {
          r.close()
        } catch { case ex: Exception => log.error("Error closing resource " + r, ex) }
      }
    }
  }

  /**
   * This helper function makes sure that the resources is properly closed
   * and exception is properly handled and enriched.
   */
  def withResources[T <: AutoCloseable, V](r: => T)(f: T => V): V = {
    val resource: T = r
    require(resource != null, "resource is null")
    var exception: Throwable = null
    try {
      f(resource)
    } catch {
      // Only non-fatal errors are recorded, so after a fatal error a throwing close replaces it.
      case NonFatal(e) =>
        exception = e
        throw e
    } finally {
      closeAndAddSuppressed(exception, resource)
    }
  }

  private def closeAndAddSuppressed(e: Throwable, resource: AutoCloseable): Unit = {
    // After a failed body, a close failure becomes suppressed and the body's exception is thrown.
    if (e != null) {
      try {
        resource.close()
      } catch {
        case NonFatal(suppressed) =>
          e.addSuppressed(suppressed)
      }
    } else {
      resource.close()
    }
  }
}
