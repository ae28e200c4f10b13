/*
 * A single value with no fields or behaviour, usable as a fixed token.
 */
package io.ot.builder

case object Result
