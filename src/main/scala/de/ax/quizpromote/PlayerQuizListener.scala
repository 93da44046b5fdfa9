/*
 * Runs a chat-driven quiz for each player and bans those who fail it. Typing the configured start
 * command creates a quiz, stored in a map keyed by player, and every later chat line from that
 * player goes to its handle method. A Full result is echoed back, an Error bans the player, and
 * Empty promotes them through PermissionsEx groups. Bans are stored through main and checked at
 * login.
 */
package de.ax.quizpromote

import java.util.Date

import org.bukkit.event.{EventHandler, Listener}
import org.bukkit.event.player.{PlayerChatEvent, PlayerLoginEvent}
import org.bukkit.entity.Player
import ru.tehkode.permissions.bukkit.PermissionsEx
import org.bukkit.ChatColor._
import org.bukkit.World
import org.bukkit.event.player.PlayerLoginEvent.Result
import de.ax.quizpromote.Config.config

class PlayerQuizListener(main:ScalaMain) extends Listener with Util {
  // Registers itself on construction, so creating the listener is enough to receive events.
  main.getServer.getPluginManager.registerEvents(this, main)

  val quizzes = new collection.mutable.HashMap[Player, Quiz]
  @EventHandler
  def onPlayerChat(e: PlayerChatEvent) {
    val p: Player = e.getPlayer
    val msg = e.getMessage
    if (msg==config.startCommand) {
      e.setCancelled(true)
      val q = new Quiz(p, main, this)
      // put returns any earlier quiz for this player, whose timer is cancelled as it is replaced.
      quizzes.put(p,q).foreach(_.timer.cancel())
      p.sendMessage( GOLD+BOLD.toString+"QuizPromote"+WHITE+RESET+"\n"+RED+Loc(
        "Please answer following questions to get unlocked. You have %1$s to answer all %2$s quetions.",
        RED+config.maxTime()+WHITE,
        RED+config.questionCountFor(p)+WHITE))
    }
    // Not an else, so the start message itself also reaches the new quiz's handle.
    if( quizzes.keySet.contains(p)) {
      val quiz: Quiz = quizzes(p)
      quiz.handle(e) match {
        case Full(msg) =>
          p.sendMessage(msg)
        case Error(msg) =>
          banPlayer(p, msg, quiz, None)
        case _: Empty =>
          p.sendMessage(GOLD+Loc("Congrats! You answered all Questions correctly!"))
          quizzes.remove(p)
          // "all" adds the groups without a world, any other key names the world
          config.permissionFor(p, Some(p.getWorld)).map(w=> w._2.map(g=>
            if(w._1=="all") PermissionsEx.getUser(p).addGroup(g) else PermissionsEx.getUser(p).addGroup(g,w._1)))

          // Lists only worlds that have groups, e.g. 'all{a, b} | nether{c}'.
          p.sendMessage(Loc("You have been promoted to world{groups,...}: %1$s.",
            GREEN+"'"+config.permissionFor(p, Some(p.getWorld)).filterNot(t=>t._2.isEmpty).map(x=>x._1+"{"+x._2.mkString(", ")+"}").mkString(" | ")+"'"+WHITE))
          quiz.timer.cancel()
      }
    }
  }
  def banPlayer(p: Player, msg: String, q: Quiz, wo: Option[World]) {
    // The quiz is dropped and its timer stopped before the kick.
    quizzes.remove(p)
    q.timer.cancel()

    val banDuration: MyTime = config.banDuration
    val banTill: Date = banDuration.toDueDate()
    val message: String = Loc("Error %1$s! You are banned for %2$s until %3$s.", msg, banDuration, banDuration.toDueMyTime.niceDate)
    p.sendMessage(message)
    main.addBan(p, banTill.getTime, wo)
    p.kickPlayer(message)
  }

  @EventHandler
  def onPlayerLogin(e: PlayerLoginEvent) {
    val player: Player = e.getPlayer
    main.getBanTime(player).map { endOfBan=>
      val now: Long = System.currentTimeMillis
      // A diff at or below zero means the ban has run out, so it is removed and the login goes
      // ahead.
      val diff: Long = endOfBan - now
      if (diff <= 0) main.removeBanned(player, Some(player.getWorld))
      else e.disallow(Result.KICK_OTHER, Loc("You are banned for %1$s!", new MyTime(diff, MyUnits.unitFrom("ms"))))
    }

  }

}
