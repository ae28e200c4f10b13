/*
 * Wraps an iterator that yields maps from string keys to arbitrary values.
 */
package io.ot.builder

case class Feed(feeder: Iterator[Map[String, Any]])
