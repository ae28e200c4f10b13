/*
 * Defines the Format enum with three cases: Text, Xml and Json.
 */
package io.ot

enum Format {
  case Text
  case Xml
  case Json
}
