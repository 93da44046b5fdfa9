/*
 * Runs a per-player chat quiz, keeps ban end times in memory keyed by player name, and reads
 * question text and timings from a bundled config.properties resource. On enable the plugin
 * creates a listener. Each Quiz starts a daemon timer that asks that listener to ban the player
 * once maxTime has elapsed. Its handle method steps through the questions as chat messages arrive.
 * Each time setting is read as an amount and a unit and multiplied out to milliseconds in MyTime.
 */
package de.ax.quizpromote

import java.util.{Date, Properties, Timer, TimerTask}

import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerChatEvent
import org.bukkit.plugin.java.JavaPlugin

class ScalaMain extends JavaPlugin {
  val bans = collection.mutable.Map[String, Long]()
  override def onEnable() { new PlayerQuizListener(this) }
  /**
   * The world argument is ignored, and a second ban for the same name replaces the earlier end
   * time.
   */
  def addBan(p: Player, endMillis: Long, wo: Option[World]) { bans(p.getName) = endMillis }
  def getBanTime(p: Player) = bans.get(p.getName)
  def removeBanned(p: Player, wo: Option[World]) { bans -= p.getName }
}

trait Util { def Loc(text: String, args: Any*) = text.format(args: _*) }

case class Full(msg: String)
case class Error(msg: String)
class Empty

class Quiz(p: Player, main: ScalaMain, listener: PlayerQuizListener) extends Util {
  /**
   * Property "qN" splits on '|' into the question (index 0) and its expected answer (index 1); a
   * missing key gives null and construction fails.
   */
  val questions = (1 to Config.questionCountFor(p)).map(i => Config.getProperty("q" + i).split('|'))
  /**
   * -1 means nothing has been asked yet, so the first message only brings up question 0.
   */
  var asked = -1
  val timer = new Timer(true)
  timer.schedule(new TimerTask { def run() = listener.banPlayer(p, Loc("Time is up"), Quiz.this, None) }, Config.maxTime().millis)
  def handle(e: PlayerChatEvent) = {
    e.setCancelled(true)
    // Answers must match exactly. A wrong one returns Error without advancing, while a right one
    // returns the next question as Full, or Empty after the last.
    if (asked >= 0 && e.getMessage != questions(asked)(1)) Error(Loc("Wrong answer"))
    else { asked += 1; if (asked < questions.size) Full(questions(asked)(0)) else new Empty }
  }
}

object Config extends Properties {
  val config = this
  load(getClass.getResourceAsStream("/config.properties"))
  /**
   * "500 ms" becomes MyTime(500, 1); any value that is not exactly two space-separated parts
   * throws MatchError.
   */
  def time(key: String) = { val Array(a, u) = getProperty(key).split(" "); MyTime(a.toLong, MyUnits.unitFrom(u)) }
  def startCommand = getProperty("startCommand")
  def maxTime() = time("maxTime")
  def banDuration = time("banDuration")
  def questionCountFor(p: Player) = getProperty("questionCount").toInt
  /**
   * With groups.all=member, this yields "all" -> [member] plus one entry for the world name; empty
   * entries are dropped.
   */
  def permissionFor(p: Player, wo: Option[World]) =
    ("all" +: wo.map(_.getName).toSeq).map(k => k -> getProperty("groups." + k, "").split(",").filter(_.nonEmpty))
}

object MyUnits {
  /**
   * An unknown unit throws NoSuchElementException.
   */
  def unitFrom(name: String) = Map("ms" -> 1L, "min" -> 60000L)(name)
}

case class MyTime(amount: Long, unit: Long) {
  val millis = amount * unit
  def toDueDate() = new Date(System.currentTimeMillis + millis)
  def toDueMyTime = MyTime(toDueDate().getTime, 1)
  /**
   * This only reads as a real date on a MyTime from toDueMyTime, whose millis are epoch time.
   */
  def niceDate = "%tF %<tT".format(millis)
  /**
   * 500 ms gives "PT0.5S", which becomes "0.5s".
   */
  override def toString = java.time.Duration.ofMillis(millis).toString.drop(2).toLowerCase
}
