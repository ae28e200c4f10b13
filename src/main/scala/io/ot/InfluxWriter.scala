/*
 * Sends measurement points to an InfluxDB server from a typed actor, only when the
 * ot.influx.enable setting is true. At setup the actor connects, then creates the database and a
 * 30-day default retention policy. Each Write then becomes one point sent in its own batch, and
 * Close ends the connection and stops the actor. The connection and settings sit in object-level
 * vars shared by every actor made from apply.
 */
package io.ot

import java.util.concurrent.TimeUnit

import org.apache.pekko.actor.typed.Behavior
import org.apache.pekko.actor.typed.scaladsl.Behaviors
import org.influxdb.{InfluxDB, InfluxDBFactory}
import org.influxdb.dto.{BatchPoints, Point, Query}

object InfluxWriter {

  sealed trait InfluxCommand
  case object Close extends InfluxCommand
  /**
   * Carries one point: a timestamp in the given unit, tag pairs, and field values whose runtime
   * types decide how each field is added.
   */
  final case class Write(timeToSet:Long,precisionToSet:TimeUnit,tags:Map[String,String],values:Map[String,Any]) extends InfluxCommand

  var influxDB:InfluxDB = _
  var isInfluxSet = false
  var databaseName:String = _
  /**
   * Stays empty unless ot.influx.measurement is configured.
   */
  var measurement:String = ""

  def apply(): Behavior[InfluxCommand] =
    Behaviors.setup{ctx=>

      // A missing ot.influx.enable key counts as false, so no connection is made and every Write
      // is ignored.
      isInfluxSet = if(ctx.system.settings.config.hasPath("ot.influx.enable")) ctx.system.settings.config.getBoolean("ot.influx.enable") else false
      if(isInfluxSet){
        val url = ctx.system.settings.config.getString("ot.influx.url")
        // Credentials are used only when a username is configured, and a password is then read as
        // well.
        if(ctx.system.settings.config.hasPath("ot.influx.username")) {
          val username = ctx.system.settings.config.getString("ot.influx.username")
          val password = ctx.system.settings.config.getString("ot.influx.password")
          influxDB = InfluxDBFactory.connect(url,username,password)
        }
        else influxDB = InfluxDBFactory.connect(url)

        databaseName = ctx.system.settings.config.getString("ot.influx.db")
        if(ctx.system.settings.config.hasPath("ot.influx.measurement")) measurement = ctx.system.settings.config.getString("ot.influx.measurement")
        influxDB.setDatabase(databaseName)
        if(ctx.log.isDebugEnabled) influxDB.setLogLevel(InfluxDB.LogLevel.BASIC)
        // Both queries run on every start; the writes below depend on the fixed policy name
        // defaultPolicy.
        influxDB.query(new Query(s"CREATE DATABASE $databaseName", databaseName))
        influxDB.query(new Query(s"CREATE RETENTION POLICY defaultPolicy ON $databaseName DURATION 30d REPLICATION 1 DEFAULT", databaseName))
        ctx.log.info(s"++ database $databaseName created")
      }

      Behaviors.receiveMessage {
        case Write(timeToSet, precisionToSet,tags,values) =>
          if(isInfluxSet){
            try {
              val pointBuilder = Point.measurement(measurement).time(timeToSet, precisionToSet)
              tags.foreach(tag => pointBuilder.tag(tag._1,tag._2))
              // Boolean is matched before the numeric cases, and Number takes any other numeric
              // type, such as BigDecimal.
              def add(field:String,value:Any):Unit = {
                value match {
                  case v:Boolean => pointBuilder.addField(field,v)
                  case v:Long => pointBuilder.addField(field,v)
                  case v:Double => pointBuilder.addField(field,v)
                  case v:Int => pointBuilder.addField(field,v)
                  case v:Float => pointBuilder.addField(field,v)
                  case v:Short => pointBuilder.addField(field,v)
                  case v:Number => pointBuilder.addField(field,v)
                  case v:String => pointBuilder.addField(field,v)
                  case v => throw ???
                }
              }

              values.foreach{value =>
                add(value._1,value._2)
              }
              val batchPoints = BatchPoints
                .database(databaseName)
                .retentionPolicy("defaultPolicy")
                .build()
              batchPoints.point(pointBuilder.build())
              influxDB.write(batchPoints)
            } catch {
              // A failed write is only logged, so the actor keeps handling later messages.
              case t:Throwable =>
                ctx.log.error("InfluxWriter error!",t)
            }
          }
          Behaviors.same
        case Close =>
          // The actor stops on Close even when Influx is disabled.
          if(isInfluxSet) influxDB.close()
          Behaviors.stopped
      }
    }
}
