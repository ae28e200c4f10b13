/*
 * Converts between byte arrays and hexadecimal text and maps a digit to an uppercase hex
 * character.
 */
package io.utils

object Hex:
  private val HexChars: Array[Char] =
    Array('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')

  def fromHexString(hexString: String): Array[Byte] =
    // Each pair of characters becomes one byte, e.g. "0aFF" gives 10 and -1.
    hexString
      .grouped(2)
      .map(java.lang.Integer.parseInt(_, 16).toByte)
      .toArray

  def toHexString(bytes: Array[Byte]): String =
    val sb = new java.lang.StringBuilder(bytes.length)

    for b <- bytes do
      // Masking turns negative bytes into 0 to 255, e.g. -1 becomes 255 and prints as lowercase
      // "ff".
      val unsigned = b & 0xFF
      // Pads single-digit values, so 10 prints as "0a".
      if unsigned < 16 then sb.append('0')

      sb.append(java.lang.Long.toString(unsigned, 16))

    sb.toString

  def toHexChar(digit: Int): Char =
    // digit must be 0 to 15, or the array lookup throws.
    HexChars(digit)
