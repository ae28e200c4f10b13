/*
 * Declares an empty Json object with no members in the builder package.
 */
package io.ot.builder

object Json {

}
