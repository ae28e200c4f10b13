package io.ot.api.annotation

/** Names the request prefix that a connector serves, e.g. "http4". */
class ConnectorAnn(name: String) extends scala.annotation.StaticAnnotation
