package io.ot.httptest

import org.junit.Assert.*
import org.junit.Test

class HttpsConfigTest {

  /**
   * HTTPS, HTTP/1.1 to a server offering h2, and h2 over TLS with the trust store given as `app.https`;
   * the HTTPS server asks for a client certificate, and the store's key is presented.
   */
  @Test def httpsStepsTrustTheStoreOfAppHttps(): Unit = {
    val seen = HttpConnectorTest.run("io.ot.httptest.HttpsJobScript",
      s"""app.https { file = "${Servers.keystore.getPath}", password = ${Servers.password} }""", List("https", "h1", "h2"), clientAuth = true)
    assertEquals(List("GET /sec  "), seen)
  }
}
