package io.ot.jsonpath

import scala.jdk.CollectionConverters._

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.jayway.jsonpath.{Configuration, JsonPathException, Option => JOption, PathNotFoundException}
import com.jayway.jsonpath.spi.json.JacksonJsonNodeJsonProvider
import com.jayway.jsonpath.spi.mapper.JacksonMappingProvider

/**
 * JsonPath queries over Jackson trees.
 */
object JsonPath {

  final case class JsonPathError(reason: String)

  // Every result comes back as an ArrayNode of the matched nodes, for definite paths as well.
  private val configuration = Configuration.builder()
    .jsonProvider(new JacksonJsonNodeJsonProvider())
    .mappingProvider(new JacksonMappingProvider())
    .options(JOption.ALWAYS_RETURN_LIST)
    .build()

  /**
   * @return the nodes q selects in node; none if the path leads nowhere, a Left if q is not a
   *         valid JsonPath.
   */
  def query(q: String, node: JsonNode): Either[JsonPathError, Iterator[JsonNode]] =
    try {
      val matches: ArrayNode = com.jayway.jsonpath.JsonPath.using(configuration).parse(node).read[ArrayNode](q)
      Right(matches.elements().asScala)
    } catch {
      case _: PathNotFoundException => Right(Iterator.empty)
      case e: JsonPathException => Left(JsonPathError(s"JsonPath '$q': ${e.getMessage}"))
      case e: IllegalArgumentException => Left(JsonPathError(s"JsonPath '$q': ${e.getMessage}"))
    }
}
