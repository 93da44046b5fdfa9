/*
 * Feeds console lines through the stub server, captures what it prints, and checks the quiz
 * prompts, group joins, ban text and the order of kicks and refusals.
 */
package de.ax.quizpromote

import org.bukkit.ServerConsole
import org.junit.Assert._
import org.junit.Test

class QuizTest {
  @Test def quizAndBans() {
    // 500 ms lets tim's quiz time out within the one-second sleep.
    Seq("maxTime", "banDuration").foreach(Config.setProperty(_, "500 ms"))
    val out = new java.io.ByteArrayOutputStream
    // out is never reset, so each result includes all earlier output.
    def run(lines: String*) = { Console.withOut(out)(lines.foreach(ServerConsole.line)); out.toString }
    // tim's first quiz is replaced, the second times out.
    run("ann hi", "ann !quiz", "ann no", "ann no", "ann 4", "bob !quiz", "bob yes", "bob", "tim !quiz", "tim !quiz")
    Thread.sleep(1000)
    // A line with no text is a login attempt.
    val o = run("bob")
    assertTrue(o, o.matches("(?s)<ann> hi\n.*? 3 quetions.\n(to ann: [^\n]+\n){4}ann joins member in all worlds\nann joins builder in world\n" +
      ".*Wrong answer! You are banned for 0.5s until 20.*"))
    assertEquals("kick bob,refused bob,kick tim", "(kick|refused) \\w+".r.findAllIn(o).mkString(","))
  }
}
