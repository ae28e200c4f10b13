/*
 * ANSI terminal escape sequences for colouring log text, plus a reset.
 */
package io.utils

object LogColors {
  val LRESET = "\u001b[0m"
  val LRED = "\u001b[31m"
  val LGREEN = "\u001b[32m"
  val LBLUE = "\u001b[34m"
  val LPURPLE = "\u001b[35m"
  val LWHITE = "\u001b[37m"
}
