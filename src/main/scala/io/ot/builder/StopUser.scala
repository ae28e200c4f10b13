/*
 * Singleton case object with no data, so every use refers to the same instance.
 */
package io.ot.builder

case object StopUser
