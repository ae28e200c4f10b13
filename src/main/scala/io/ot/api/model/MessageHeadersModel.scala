/*
 * Header map for a file name, both empty unless given.
 */
package io.ot.api.model

case class MessageHeadersModel(file: String = "", headers: Map[String, String] = Map())
