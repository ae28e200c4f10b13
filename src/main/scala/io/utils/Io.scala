package io.utils

import java.io.{InputStream, OutputStream}

object Io {

  implicit class RichInputStream(val is: InputStream) extends AnyVal {

    /**
     * Copies the rest of the stream to os and returns the number of bytes copied; neither stream
     * is closed.
     */
    def copyTo(os: OutputStream): Long = is.transferTo(os)
  }
}
