/*
 * Random helpers and hex colour formatting: toRGBCode scales each 0–1 channel by 255 and
 * truncates, so a channel of 0.5 prints as 7F.
 */
package io.ot.monitor

import scala.util.Random
import javafx.scene.paint.Color

object ExtColor {
  
  val rand = new Random
  
  def randFluct = {
    val r = rand.nextDouble / 3
    if (rand.nextInt % 2 != 0) -r else r
  }
  def toRGBCode(color: Color) =
    "#%02X%02X%02X".format((color.getRed*255).toInt,
                           (color.getGreen*255).toInt,
                           (color.getBlue*255).toInt)  
    
  def randInt(bound:Int) = {
    val i = rand.nextInt(bound)
    if (i < 0) i*(-1) else i
  }
  
  def restr(d:Double, a:Double) = {
    if (d + a > 1) d - a
    else if (d + a < 0) d - a
    else d + a    
  }
}
