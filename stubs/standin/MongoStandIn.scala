// Stand-in for a MongoDB server: mongo-java-server in memory on localhost:27017, until stopped.
package standin

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend

object MongoStandIn extends App {
  val server = new MongoServer(new MemoryBackend)
  server.bind("localhost", 27017)
  sys.addShutdownHook(server.shutdownNow())
  println("Mongo stand-in serving on localhost:27017")
}
