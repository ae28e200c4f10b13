package io.ot.clustertest

import io.ot.*
import io.ot.api.Pass
import io.ot.builder.*

/** A script run as a debug scenario (`ot run -s ... --rps X`): one GET per iteration. */
class RateScript extends Script {
  def load: Load = Load("hit" -> Load(Http("${baseUrl}/rate")))
}

/** A script that takes each user's name from the csv source `target/clustertest-users.csv` of family `fam`. */
class FamilyScript extends Script {
  var users: DS = null
  override def init: Load = Load(() => { users = "target/clustertest-users".fcsv("fam"); Pass })
  def load: Load = Load(() => { users.next(); Pass }, "user" -> Load(Http("${baseUrl}/${name}")))
}
