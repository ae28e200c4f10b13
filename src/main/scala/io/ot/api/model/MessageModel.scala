/*
 * Message body with optional headers; type defaults to "str" and encoding to UTF-8.
 */
package io.ot.api.model

case class MessageModel(headers: Option[MessageHeadersModel],
                        body: String,
                        msgType: String = "str",
                        encoding: String = "UTF-8")
