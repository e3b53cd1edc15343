/*
 * Checks that a DownloadLimiter with one permit downloads its records strictly one at a time. A
 * local HTTP server on a free port records the highest number of overlapping requests. It serves
 * ten bytes per character of the request path and answers 404 for /x. The test then checks the
 * files, the byte total, success callbacks, progress reports and that the permit is returned.
 */
package unnamed

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class DownloadLimiterCoroutineTest {
    @Test
    fun downloadsUnderOnePermitRunOneAtATime() = runBlocking {
        val active = AtomicInteger()
        var most = 0
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Three handler threads let requests overlap if the limiter allowed it, which would push
        // most above 1.
        server.executor = Executors.newFixedThreadPool(3)
        server.createContext("/") { ex ->
            most = maxOf(most, active.incrementAndGet())
            Thread.sleep(100)
            // "/aa" has 3 characters, giving 30 bytes, and "/bbbb" has 5, giving 50.
            val body = ByteArray(ex.requestURI.path.length * 10)
            active.decrementAndGet()
            // A length of -1 sends the 404 with no body.
            if (ex.requestURI.path == "/x") ex.sendResponseHeaders(404, -1) else ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val dir = Files.createTempDirectory("dl").toFile()
        val progress = Collections.synchronizedList(mutableListOf<Pair<String, Float>>())
        val limiter = DownloadLimiter(1, dir) { id, fraction -> progress.add(id to fraction) }
        var successes = 0
        val records = listOf(SourceRecord("a", "$base/aa"), SourceRecord("b", "$base/bbbb"), SourceRecord("x", "$base/x"))
        val total = limiter.downloadAll(records) { successes++ }
        server.stop(0)
        assertEquals(1, most)
        assertEquals(2, successes)
        // Only the two successes count, 30 + 50 = 80. The failed record gets no success callback
        // and no progress.
        assertEquals(80, total)
        assertEquals(30L, File(dir, "a").length())
        assertEquals(50L, File(dir, "b").length())
        assertTrue(progress.containsAll(listOf("a" to 1f, "b" to 1f)) && progress.none { it.first == "x" })
        // The single permit is free again after all downloads, the failed one included.
        assertEquals(1, limiter.permits.semaphore.availablePermits)
    }
}
