package io.ot.commons.json

import java.io.InputStream
import java.nio.charset.{Charset, StandardCharsets}

import com.fasterxml.jackson.databind.{JsonNode, ObjectMapper}

import io.ot.commons.validation._

/**
 * Parsers to extract an Abstract Syntax Tree from raw sources.
 *
 * Those parsers are exposing Scala friendly interfaces while ensuring consistent encoding aspects (JSON must be
 * encoded in Unicode).
 *
 * Currently only AST coming from Jackson library are supported.
 */
class JsonParsers {

  /**
   * One mapper is shared by every parse call on this instance.
   */
  private[this] val objectMapper = new ObjectMapper

  /**
   * Parses a raw source coming from an [[java.io.InputStream]].
   *
   * Throws an exception if anything goes wrong.
   *
   * @param is stream containing JSON payload.
   * @param charset encoding charset of the payload.
   * @return an abstract syntax tree in case of success.
   */
  def parse(is: InputStream, charset: Charset): JsonNode = {
    // Jackson detects UTF-8, UTF-16 and UTF-32 from the raw bytes, so these streams are handed
    // over undecoded.
    if (JsonParsers.JsonSupportedEncodings.contains(charset)) {
      objectMapper.readValue(is, classOf[JsonNode])
    } else {
      // Any other charset is decoded to characters first, since Jackson cannot detect it from
      // bytes.
      val reader = new java.io.InputStreamReader(is, charset)
      objectMapper.readValue(reader, classOf[JsonNode])
    }
  }

  /**
   * Like [[parse()]] but without exception. Use [[io.ot.commons.validation.Validation]] instead.
   */
  def safeParse(is: InputStream, charset: Charset): Validation[JsonNode] = {
    // JacksonErrorMapper is handed in to shape the failure text.
    safely(JsonParsers.JacksonErrorMapper) {
      parse(is, charset).success
    }
  }

  /**
   * Parses a JSON payload from a regular Scala string.
   * @throws an exception in case of parsing failure.
   */
  def parse(string: String): JsonNode = {
    objectMapper.readValue(string, classOf[JsonNode])
  }

  /**
   * Like [[parse(String)]] but without exception. Use [[io.ot.commons.validation.Validation]] instead.
   */
  def safeParse(string: String): Validation[JsonNode] = {
    safely(JsonParsers.JacksonErrorMapper) {
      parse(string).success
    }
  }
}

object JsonParsers {

  private val JacksonErrorMapper: String => String = { s => s"Jackson failed to parse into a valid AST: $s" }

  // encodings Jackson can read directly from a byte stream
  private val JsonSupportedEncodings = Set(StandardCharsets.UTF_8, StandardCharsets.UTF_16, Charset.forName("UTF-32"))

}
