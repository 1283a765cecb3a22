/*
 * Checks Discovery.find against nine local replies. The expected list drops wrong magic and ports
 * 0 and 65536, cuts a 70-character name to 60 and names a blank one by its address. It keeps one
 * entry for port 8004 and counts a missing "running" as running. Running servers are sorted by
 * name regardless of case, ahead of stopped ones.
 */
package ke.co.skillsfolio.app

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {

    @Test
    fun repliesAreCheckedNamedSortedAndDeduplicated() {
        val long = "x".repeat(70)
        val found = respond(
            """{"magic":"OTHER","name":"Wrong magic","port":8000}""",
            """{$MAGIC,"name":"Port zero","port":0}""",
            """{$MAGIC,"name":"Port too big","port":65536}""",
            """{$MAGIC,"name":"Asleep","port":8001,"running":false}""",
            """{$MAGIC,"name":"$long","port":8002}""",
            """{$MAGIC,"name":"Beta","port":80,"running":true}""",
            """{$MAGIC,"name":" ","port":8003}""",
            """{$MAGIC,"name":"old","port":8004}""",
            """{$MAGIC,"name":"alpha","port":8004}""",
        ).use { runBlocking { Discovery.find(app) } }

        // Port 80 is expected with no port in the URL, so callers pass the suffix ready-made.
        fun at(port: String, name: String, running: Boolean = true) =
            Discovery.Found(name, "http://127.0.0.1$port", "127.0.0.1", running)
        assertEquals(
            listOf(
                at(":8003", "127.0.0.1"),
                at(":8004", "alpha"),
                at("", "Beta"),
                at(":8002", long.take(60)),
                at(":8001", "Asleep", running = false),
            ),
            found,
        )
    }
}
