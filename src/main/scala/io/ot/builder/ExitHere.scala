/*
 * Declares ExitHere, a singleton case object with no fields or methods.
 */
package io.ot.builder

case object ExitHere
