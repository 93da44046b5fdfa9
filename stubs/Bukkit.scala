// Stand-ins for Bukkit's server, ServerConsole, and PermissionsEx, which no registry serves.
package org.bukkit {
  /**
   * Empty strings here, whereas Bukkit's ChatColor values insert color codes.
   */
  object ChatColor { val GOLD, BOLD, WHITE, RESET, RED, GREEN = "" }
  case class World(getName: String)
  object ServerConsole {
    var listeners = List[AnyRef]()
    def getPluginManager = this
    def registerEvents(l: AnyRef, p: Any) = listeners ::= l
    def call[E <: AnyRef](e: E) = { for (l <- listeners; m <- l.getClass.getMethods if m.getParameterTypes sameElements Seq(e.getClass)) m.invoke(l, e); e }
    Class.forName(io.Source.fromResource("plugin.yml").getLines.find(_ startsWith "main:").get.drop(6))
      .newInstance.asInstanceOf[plugin.java.JavaPlugin].onEnable()
    def line(l: String) = l.split(" ", 2) match {
      case Array(n) => call(event.player.PlayerLoginEvent(entity.Player(n)))
      case Array(n, t) => if (!call(event.player.PlayerChatEvent(entity.Player(n), t)).cancelled) println(s"<$n> $t")
    }
    def main(a: Array[String]) = io.Source.stdin.getLines.foreach(line)
  }
  package entity {
    case class Player(getName: String, getWorld: World = World("world")) {
      def sendMessage(m: String) = println(s"to $getName: $m")
      def kickPlayer(m: String) = println(s"kick $getName: $m")
    }
  }
  package event {
    class EventHandler extends annotation.StaticAnnotation
    trait Listener
    package player {
      case class PlayerChatEvent(getPlayer: entity.Player, getMessage: String) { var cancelled = false; def setCancelled(c: Boolean) = cancelled = c }
      case class PlayerLoginEvent(getPlayer: entity.Player) { def disallow(r: Any, m: String) = println(s"refused ${getPlayer.getName}: $m") }
      object PlayerLoginEvent { object Result { object KICK_OTHER } }
    }
  }
  package plugin.java { class JavaPlugin { def getServer = ServerConsole; def onEnable() {} } }
}

package ru.tehkode.permissions.bukkit {
  object PermissionsEx { def getUser(p: org.bukkit.entity.Player) = new PermissionUser(p.getName) }
  class PermissionUser(name: String) { def addGroup(group: String, world: String = "all worlds") = println(s"$name joins $group in $world") }
}
