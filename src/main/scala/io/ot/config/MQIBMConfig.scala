package io.ot.config

/**
 * Endpoint fields (host, port, manager, channel) are required; every TLS and key-store setting is
 * optional.
 */
trait MQIBMConfig {
  def componentName: String
  def host:String
  def port:Int
  def mqManagerName:String
  def channel:String
  def sslCipherSuite:Option[String]
  def sslPeerName:Option[String]
  def clientID: Option[String]

  def trustStore:Option[String]
  def trustStorePassword:Option[String]
  def keyStore:Option[String]
  def keyStorePassword:Option[String]
  def secureSocketProtocol:Option[String]
  def keyStoreType:Option[String]

  /**
   * Leaves out componentName, clientID, secureSocketProtocol and keyStoreType, so they never
   * appear in this text. The two passwords show only as *** when set.
   */
  override def toString =
    s"MQIBMConfig(host=$host, port=$port, mqManagerName=$mqManagerName, channel=$channel, " +
      s"sslCipherSuite=$sslCipherSuite, " +
      s"sslPeerName=$sslPeerName, " +
      s"trustStore=$trustStore, " +
      s"trustStorePassword=${trustStorePassword.map(_ => "***")}, " +
      s"keyStore=$keyStore, " +
      s"keyStorePassword=${keyStorePassword.map(_ => "***")})"
}
