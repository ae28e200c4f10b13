package io.utils

import io.netty.buffer.ByteBuf

import io.utils.Collections._

object ByteBufs {

  /**
   * Converts a ByteBuf to an array of bytes.
   */
  def byteBufToByteArray(buffer: ByteBuf): Array[Byte] = {
    val readableBytes = buffer.readableBytes()
    if (readableBytes > 0) {
      val byteArray = new Array[Byte](readableBytes)
      // Reading at an explicit index leaves readerIndex unchanged, so the buffer can still be
      // consumed afterwards.
      buffer.getBytes(buffer.readerIndex(), byteArray)
      byteArray
    } else Array.emptyByteArray
  }

  /**
   * Converts a buffer (Seq<ByteBuf>) to an array of bytes.
   */
  def byteBufsToByteArray(bufs: Seq[ByteBuf]): Array[Byte] = {
    if (bufs.nonEmpty) {
      // Readable bytes of all buffers, e.g. 3 + 5 gives an 8-byte array.
      val size = bufs.sumBy(_.readableBytes())
      val bytes = new Array[Byte](size)

      var offset = 0
      for (buf <- bufs) {
        val bufSize = buf.readableBytes()
        buf.getBytes(buf.readerIndex(), bytes, offset, bufSize)
        offset += bufSize
      }
      bytes
    } else Array.emptyByteArray
  }

}
