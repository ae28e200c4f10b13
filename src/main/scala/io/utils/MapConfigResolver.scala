/*
 * Resolves Typesafe Config substitution paths from a fixed Scala map, turning each hit into a
 * ConfigValue via ConfigValueFactory and passing each miss to an optional fallback resolver.
 */
package io.utils

import com.typesafe.config.{ConfigResolver, ConfigValue, ConfigValueFactory}

import org.slf4j.{Logger, LoggerFactory}

class MapConfigResolver(values: Map[String, Any], fallback: ConfigResolver = null) extends ConfigResolver {

  lazy val log: Logger = LoggerFactory getLogger getClass

  override def lookup(path: String): ConfigValue =
    values.get(path) match {
      case Some(value) =>
        ConfigValueFactory
          .fromAnyRef(value)
      case None =>
        log.info(s"can't resolved $path")
        // A null result tells the config library that this resolver cannot supply the path.
        if (fallback == null) null else fallback.lookup(path)
    }

  def withFallback(fallback: ConfigResolver): ConfigResolver =
    new MapConfigResolver(values, fallback);

}
