/*
 * JUnit tests for MongoUtils that build MongoClientOptions from Properties, merge prefixed
 * property sets into plain mongo keys, and create clients from properties. The verify helper
 * serves both option tests: it writes every option under one prefix and picks the one-argument or
 * the prefixed getOptionsBuilder overload depending on whether that prefix is blank. It then
 * checks that each string value comes back as the typed option. Client tests close each client
 * with try-with-resources, and the in-memory server is shut down in a finally block.
 */
package org.altevo.mongo.utils;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;
import org.junit.Assert;
import org.junit.Test;

/**
 * Test of {@link MongoUtils}
 */
public class MongoUtilsTest {

    @Test
    public void verifyWithoutPrefix() {
        // An empty prefix is blank, so verify takes the single-argument getOptionsBuilder path and
        // the keys are the bare option names.
        verify("");
    }

    /**
     * Verify properties and data conversion
     * @param prefix prefix for properties
     */
    public void verify(String prefix) {
        // Every value is stored as a string, so the assertions below also check that MongoUtils
        // parses ints, booleans and driver constants rather than only copying text.
        Properties properties = new Properties();
        properties.setProperty(prefix + "description", "description1");
        properties.setProperty(prefix + "applicationName", "applicationName1");
        properties.setProperty(prefix + "minConnectionsPerHost", "1");
        properties.setProperty(prefix + "connectionsPerHost", "2");
        properties.setProperty(prefix + "threadsAllowedToBlockForConnectionMultiplier", "3");
        properties.setProperty(prefix + "serverSelectionTimeout", "20000");
        properties.setProperty(prefix + "maxWaitTime", "100000");
        properties.setProperty(prefix + "maxConnectionIdleTime", "1");
        properties.setProperty(prefix + "maxConnectionLifeTime", "1");
        properties.setProperty(prefix + "connectTimeout", "9000");
        properties.setProperty(prefix + "socketTimeout", "1");
        properties.setProperty(prefix + "socketKeepAlive", "false");
        properties.setProperty(prefix + "sslEnabled", "true");
        properties.setProperty(prefix + "sslInvalidHostNameAllowed", "true");
        properties.setProperty(prefix + "alwaysUseMBeans", "true");
        properties.setProperty(prefix + "heartbeatFrequency", "11000");
        properties.setProperty(prefix + "minHeartbeatFrequency", "600");
        properties.setProperty(prefix + "heartbeatConnectTimeout", "19000");
        properties.setProperty(prefix + "heartbeatSocketTimeout", "21000");
        properties.setProperty(prefix + "localThreshold", "16");
        properties.setProperty(prefix + "requiredReplicaSetName", "requiredReplicaSetName1");
        properties.setProperty(prefix + "cursorFinalizerEnabled", "false");
        // Read preference is given by its mode name, while write and read concern are given as
        // constant names, compared below with ReadPreference.secondaryPreferred(), WriteConcern.W3
        // and ReadConcern.LINEARIZABLE.
        properties.setProperty(prefix + "readPreference", "secondaryPreferred");
        properties.setProperty(prefix + "writeConcern", "W3");
        properties.setProperty(prefix + "readConcern", "LINEARIZABLE");
        // StringUtils.isBlank is true for an empty or whitespace-only prefix, and both of those go
        // to the overload without a prefix argument.
        MongoClientOptions.Builder builder = StringUtils.isBlank(prefix) ? MongoUtils.getOptionsBuilder(properties)
                : MongoUtils.getOptionsBuilder(properties, prefix);
        MongoClientOptions options = builder.build();
        // Printing the built options only helps when reading test output; no assertion depends on
        // it.
        System.out.println(options);
        Assert.assertEquals("description1", options.getDescription());
        Assert.assertEquals("applicationName1", options.getApplicationName());
        Assert.assertEquals(1, options.getMinConnectionsPerHost());
        Assert.assertEquals(2, options.getConnectionsPerHost());
        Assert.assertEquals(3, options.getThreadsAllowedToBlockForConnectionMultiplier());
        Assert.assertEquals(20000, options.getServerSelectionTimeout());
        Assert.assertEquals(100000, options.getMaxWaitTime());
        Assert.assertEquals(1, options.getMaxConnectionIdleTime());
        Assert.assertEquals(1, options.getMaxConnectionLifeTime());
        Assert.assertEquals(9000, options.getConnectTimeout());
        Assert.assertEquals(1, options.getSocketTimeout());
        Assert.assertEquals(false, options.isSocketKeepAlive());
        Assert.assertEquals(true, options.isSslEnabled());
        Assert.assertEquals(true, options.isSslInvalidHostNameAllowed());
        Assert.assertEquals(true, options.isAlwaysUseMBeans());
        Assert.assertEquals(11000, options.getHeartbeatFrequency());
        Assert.assertEquals(600, options.getMinHeartbeatFrequency());
        Assert.assertEquals(19000, options.getHeartbeatConnectTimeout());
        Assert.assertEquals(21000, options.getHeartbeatSocketTimeout());
        Assert.assertEquals(16, options.getLocalThreshold());
        Assert.assertEquals("requiredReplicaSetName1", options.getRequiredReplicaSetName());
        Assert.assertEquals(false, options.isCursorFinalizerEnabled());
        Assert.assertEquals(ReadPreference.secondaryPreferred(), options.getReadPreference());
        Assert.assertEquals(WriteConcern.W3, options.getWriteConcern());
        Assert.assertEquals(ReadConcern.LINEARIZABLE, options.getReadConcern());
    }

    @Test
    public void verifyWithPrefix() {
        // The prefix ends with a dot, so keys read as "mongo.properties.description" and the bare
        // option names must be found after it.
        verify("mongo.properties.");
    }

    @Test
    public void getMongoPropertiesResolvesPrefixesInOrder() {
        Properties properties = new Properties();
        properties.setProperty("app.dbName", "appDb");
        properties.setProperty("default.dbName", "defaultDb");
        properties.setProperty("default.hostUrl", "db1");
        properties.setProperty("app.other", "other1");
        Properties mongo = MongoUtils.getMongoProperties(properties, "app.", "default.");
        // The first prefix set wins, a later one fills what it lacks, and non-mongo keys are dropped.
        Assert.assertEquals("appDb", mongo.getProperty(MongoUtils.DB_NAME));
        Assert.assertEquals("db1", mongo.getProperty(MongoUtils.HOST_URL));
        // Traced: dbName is found under "app." as appDb and hostUrl only under "default." as db1,
        // while "app.other" is not a mongo key, so exactly two unprefixed keys remain.
        Assert.assertEquals(2, mongo.size());
    }

    @Test
    public void getClientWritesAndReads() {
        MongoServer server = new MongoServer(new MemoryBackend());
        // Binding to port 0 lets the operating system choose a free port, which is read back
        // through getLocalAddress for the host URL.
        server.bind("127.0.0.1", 0);
        Properties properties = new Properties();
        properties.setProperty("mongo.hostUrl", "127.0.0.1:" + server.getLocalAddress().getPort());
        properties.setProperty("mongo.dbName", "db1");
        // Only hostUrl and dbName are set, so the client connects to the in-memory server without
        // any credential.
        try (MongoClient client = MongoUtils.getClient(properties, "mongo.")) {
            MongoCollection<Document> collection = client.getDatabase("db1").getCollection("items");
            collection.insertOne(new Document("name", "item1"));
            // The memory backend starts empty, so find().first() can only return the single
            // document just inserted.
            Assert.assertEquals("item1", collection.find().first().getString("name"));
        } finally {
            // Shutdown sits in finally so the server stops even when an assertion fails; the
            // client has already been closed by the try-with-resources.
            server.shutdown();
        }
    }

    @Test
    public void getClientCredentialsAndHosts() {
        Properties properties = new Properties();
        // "db1:abc" has a port that is not a number and "db2" has no port, and the assertion below
        // expects both to end up on 27017.
        properties.setProperty("hostUrl", "db1:abc,db2");
        properties.setProperty("dbName", "db1");
        properties.setProperty("userName", "user1");
        try (MongoClient client = MongoUtils.getClient(properties)) {
            // No credential without a password; a bad port falls back to 27017.
            Assert.assertTrue(client.getCredentialsList().isEmpty());
            Assert.assertEquals(Arrays.asList(new ServerAddress("db1", 27017), new ServerAddress("db2", 27017)),
                    client.getAllAddress());
        }
        // The same Properties object is reused, so host, database and user stay the same and only
        // the added password differs from the first client.
        properties.setProperty("password", "password1");
        properties.setProperty("authDbName", " ");
        try (MongoClient client = MongoUtils.getClient(properties)) {
            // A blank auth database falls back to the working one.
            Assert.assertEquals("db1", client.getCredentialsList().get(0).getSource());
        }
    }
}
