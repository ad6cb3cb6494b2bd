package org.altevo.mongo.stub;

// Stand-in for the embedded MongoDB of the tests: an in-memory mongo-java-server on a free loopback
// port, and a client pointed at it. Registered for every @DataMongoTest in META-INF/spring.factories.

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * In-memory MongoDB server and its client, in place of the embedded mongod.
 */
@Configuration
@AutoConfigureBefore(MongoAutoConfiguration.class)
public class MongoServerStandInConfiguration {

    /**
     * Starts the in-memory server on 127.0.0.1 and a free port.
     *
     * @return the running server
     */
    @Bean(destroyMethod = "shutdown")
    public MongoServer mongoServer() {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        return server;
    }

    /**
     * Client pointed at the in-memory server.
     *
     * @param mongoServer the running server
     * @return the client
     */
    @Bean(destroyMethod = "close")
    public MongoClient mongoClient(MongoServer mongoServer) {
        return new MongoClient(new ServerAddress(mongoServer.getLocalAddress()));
    }
}
