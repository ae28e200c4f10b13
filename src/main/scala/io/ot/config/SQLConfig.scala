/*
 * Bundles a database URL, username, password and driver, all required strings.
 */
package io.ot.config

case class SQLConfig(dbUrl:String,
                     username: String,
                     password: String,
                     driver: String
                    )
