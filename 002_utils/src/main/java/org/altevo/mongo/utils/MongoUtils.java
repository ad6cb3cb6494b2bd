/*
 * Turns a flat Properties set into a configured legacy MongoClient. getClient first narrows the
 * input to the known Mongo keys under the given prefixes via getMongoProperties. It then maps the
 * option keys onto a MongoClientOptions.Builder in getOptionsBuilder. Finally it reads the
 * credential and host keys itself to build the credential list and server addresses. All state is
 * the static key constants, so the methods are stateless and can be called in any order.
 */
package org.altevo.mongo.utils;

import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ReadConcern;
import com.mongodb.ReadConcernLevel;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.altevo.core.utils.PropertyUtils;

/**
 * Утилитный класс для работы с mongodb.
 *
 */
public class MongoUtils {

    /**
     * Property key names that getOptionsBuilder looks up in the filtered Properties; each one
     * feeds the builder setter of the same name.
     */
    public static final String DESCRIPTION = "description";
    public static final String MIN_CONNECTIONS_PER_HOST = "minConnectionsPerHost";
    public static final String CONNECTIONS_PER_HOST = "connectionsPerHost";
    public static final String THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER = "threadsAllowedToBlockForConnectionMultiplier";
    public static final String SERVER_SELECTION_TIMEOUT = "serverSelectionTimeout";
    public static final String MAX_WAIT_TIME = "maxWaitTime";
    public static final String MAX_CONNECTION_IDLE_TIME = "maxConnectionIdleTime";
    public static final String MAX_CONNECTION_LIFE_TIME = "maxConnectionLifeTime";
    public static final String CONNECT_TIMEOUT = "connectTimeout";
    public static final String SOCKET_TIMEOUT = "socketTimeout";
    @Deprecated
    public static final String SOCKET_KEEP_ALIVE = "socketKeepAlive";
    public static final String SSL_ENABLED = "sslEnabled";
    public static final String SSL_INVALID_HOST_NAME_ALLOWED = "sslInvalidHostNameAllowed";
    public static final String ALWAYS_USE_M_BEANS = "alwaysUseMBeans";
    public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
    public static final String MIN_HEARTBEAT_FREQUENCY = "minHeartbeatFrequency";
    public static final String HEARTBEAT_CONNECT_TIMEOUT = "heartbeatConnectTimeout";
    public static final String HEARTBEAT_SOCKET_TIMEOUT = "heartbeatSocketTimeout";
    public static final String LOCAL_THRESHOLD = "localThreshold";
    public static final String REQUIRED_REPLICA_SET_NAME = "requiredReplicaSetName";
    public static final String CURSOR_FINALIZER_ENABLED = "cursorFinalizerEnabled";
    public static final String APPLICATION_NAME = "applicationName";
    public static final String READ_PREFERENCE = "readPreference";
    public static final String WRITE_CONCERN = "writeConcern";
    public static final String READ_CONCERN = "readConcern";

    /**
     * Keys read only by getClient, for the server list and the credential, and never passed to the
     * options builder.
     */
    public static final String HOST_URL = "hostUrl";
    public static final String DB_NAME = "dbName";
    public static final String AUTH_DB_NAME = "authDbName";
    public static final String USER_NAME = "userName";
    public static final String PASSWORD = "password";

    /**
     * Lists every key constant declared above, thirty in all, and is handed to
     * PropertyUtils.getProperties as the selection list. A new key must be added both here and in
     * the code that reads it, or it has no effect.
     */
    private static final String[] KEYS = {
            DESCRIPTION, MIN_CONNECTIONS_PER_HOST, CONNECTIONS_PER_HOST, THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER,
            SERVER_SELECTION_TIMEOUT, MAX_WAIT_TIME, MAX_CONNECTION_IDLE_TIME, MAX_CONNECTION_LIFE_TIME,
            CONNECT_TIMEOUT, SOCKET_TIMEOUT, SOCKET_KEEP_ALIVE, SSL_ENABLED, SSL_INVALID_HOST_NAME_ALLOWED,
            ALWAYS_USE_M_BEANS, HEARTBEAT_FREQUENCY, MIN_HEARTBEAT_FREQUENCY,
            HEARTBEAT_CONNECT_TIMEOUT, HEARTBEAT_SOCKET_TIMEOUT, LOCAL_THRESHOLD, REQUIRED_REPLICA_SET_NAME,
            CURSOR_FINALIZER_ENABLED, APPLICATION_NAME, READ_PREFERENCE, WRITE_CONCERN, READ_CONCERN,
            HOST_URL, AUTH_DB_NAME, DB_NAME, USER_NAME, PASSWORD
    };

    /**
     * Возвращает клиента mongodb.
     *
     * @param properties  свойства приложения
     * @param prefixes    префиксы ключей свойств
     * @return                клиент mongodb
     */
    public static MongoClient getClient(Properties properties, String... prefixes) {

        // Filtering comes first, so that the option keys and the connection keys below are read
        // from the same prefixed selection.
        Properties props = getMongoProperties(properties, prefixes);

        MongoClientOptions options = getOptionsBuilder(props).build();
        List<MongoCredential> mongoCredentials = new ArrayList<>();
        String userName = props.getProperty(USER_NAME);
        String password = props.getProperty(PASSWORD);
        // Both name and password must be non-blank; if either is missing or blank the list stays
        // empty and the client is created without a credential.
        if (StringUtils.isNoneBlank(userName, password)) {
            String authDbName = props.getProperty(AUTH_DB_NAME);
            // A blank authDbName falls back to dbName, so a user defined in the application
            // database needs no separate key.
            if (StringUtils.isBlank(authDbName)) {
                authDbName = props.getProperty(DB_NAME);
            }
            mongoCredentials.add(MongoCredential.createCredential(userName, authDbName, password.toCharArray()));
        }
        List<ServerAddress> servers = new ArrayList<>();
        String hostUrls = props.getProperty(HOST_URL);
        // With no hostUrl configured, the client targets the loopback address on the default port.
        if (StringUtils.isBlank(hostUrls)) {
            hostUrls = "127.0.0.1";
        }
        // The value is a comma-separated list split at the first colon of each entry; for example
        // "db1:27018,db2" yields db1 on port 27018 and db2 on ServerAddress.defaultPort().
        for (String hostUrl : hostUrls.split(",")) {
            int index = hostUrl.indexOf(':');
            String host;
            int port = ServerAddress.defaultPort();
            if (index == -1) {
                host = hostUrl;
            } else {
                host = hostUrl.substring(0, index);
                // NumberUtils.toInt returns the fallback when the text is not a number, so
                // "db1:abc" or "db1:" uses the default port instead of throwing.
                port = NumberUtils.toInt(hostUrl.substring(index + 1), port);
            }
            servers.add(new ServerAddress(host, port));
        }

        // The options were built before the servers were parsed, so every address shares the same
        // pool, timeout and concern settings.
        return new MongoClient(servers, mongoCredentials, options);
    }

    /**
     * Возвращает свойства mongodb для указанных префиксов.
     *
     * @param properties    свойства
     * @param prefixes      префиксы свойств
     * @return              свойства mongodb
     */
    public static Properties getMongoProperties(Properties properties, String... prefixes) {
        // Selection is delegated to PropertyUtils with the fixed KEYS list. The result is what
        // getClient and the single-argument getOptionsBuilder read plain key names from.
        return PropertyUtils.getProperties(properties, KEYS, prefixes);
    }

    /**
     * Возвращает конструктор настроек mongo.
     *
     * @param props свойства
     * @return конструктор настроек mongo
     */
    public static MongoClientOptions.Builder getOptionsBuilder(Properties props) {

        // The builder starts from driver defaults, and each branch below overrides a setting only
        // when its key is configured, so absent keys keep the driver's value.
        MongoClientOptions.Builder builder = MongoClientOptions.builder();

        if (PropertyUtils.isConfigured(props, DESCRIPTION)) {
            builder.description(PropertyUtils.getString(props, DESCRIPTION));
        }
        if (PropertyUtils.isConfigured(props, MIN_CONNECTIONS_PER_HOST)) {
            builder.minConnectionsPerHost(PropertyUtils.getInt(props, MIN_CONNECTIONS_PER_HOST));
        }
        if (PropertyUtils.isConfigured(props, CONNECTIONS_PER_HOST)) {
            builder.connectionsPerHost(PropertyUtils.getInt(props, CONNECTIONS_PER_HOST));
        }
        if (PropertyUtils.isConfigured(props, THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER)) {
            builder.threadsAllowedToBlockForConnectionMultiplier(PropertyUtils.getInt(props, THREADS_ALLOWED_TO_BLOCK_FOR_CONNECTION_MULTIPLIER));
        }
        // Integer values are passed through unchanged; the builder treats the timeout and wait
        // settings as milliseconds.
        if (PropertyUtils.isConfigured(props, SERVER_SELECTION_TIMEOUT)) {
            builder.serverSelectionTimeout(PropertyUtils.getInt(props, SERVER_SELECTION_TIMEOUT));
        }
        if (PropertyUtils.isConfigured(props, MAX_WAIT_TIME)) {
            builder.maxWaitTime(PropertyUtils.getInt(props, MAX_WAIT_TIME));
        }
        if (PropertyUtils.isConfigured(props, MAX_CONNECTION_IDLE_TIME)) {
            builder.maxConnectionIdleTime(PropertyUtils.getInt(props, MAX_CONNECTION_IDLE_TIME));
        }
        if (PropertyUtils.isConfigured(props, MAX_CONNECTION_LIFE_TIME)) {
            builder.maxConnectionLifeTime(PropertyUtils.getInt(props, MAX_CONNECTION_LIFE_TIME));
        }
        if (PropertyUtils.isConfigured(props, CONNECT_TIMEOUT)) {
            builder.connectTimeout(PropertyUtils.getInt(props, CONNECT_TIMEOUT));
        }
        if (PropertyUtils.isConfigured(props, SOCKET_TIMEOUT)) {
            builder.socketTimeout(PropertyUtils.getInt(props, SOCKET_TIMEOUT));
        }
        // The keep-alive key is still applied when configured, even though its constant is marked
        // deprecated.
        if (PropertyUtils.isConfigured(props, SOCKET_KEEP_ALIVE)) {
            builder.socketKeepAlive(PropertyUtils.getBoolean(props, SOCKET_KEEP_ALIVE));
        }
        if (PropertyUtils.isConfigured(props, SSL_ENABLED)) {
            builder.sslEnabled(PropertyUtils.getBoolean(props, SSL_ENABLED));
        }
        if (PropertyUtils.isConfigured(props, SSL_INVALID_HOST_NAME_ALLOWED)) {
            builder.sslInvalidHostNameAllowed(PropertyUtils.getBoolean(props, SSL_INVALID_HOST_NAME_ALLOWED));
        }
        if (PropertyUtils.isConfigured(props, ALWAYS_USE_M_BEANS)) {
            builder.alwaysUseMBeans(PropertyUtils.getBoolean(props, ALWAYS_USE_M_BEANS));
        }
        if (PropertyUtils.isConfigured(props, HEARTBEAT_FREQUENCY)) {
            builder.heartbeatFrequency(PropertyUtils.getInt(props, HEARTBEAT_FREQUENCY));
        }
        if (PropertyUtils.isConfigured(props, MIN_HEARTBEAT_FREQUENCY)) {
            builder.minHeartbeatFrequency(PropertyUtils.getInt(props, MIN_HEARTBEAT_FREQUENCY));
        }
        if (PropertyUtils.isConfigured(props, HEARTBEAT_CONNECT_TIMEOUT)) {
            builder.heartbeatConnectTimeout(PropertyUtils.getInt(props, HEARTBEAT_CONNECT_TIMEOUT));
        }
        if (PropertyUtils.isConfigured(props, HEARTBEAT_SOCKET_TIMEOUT)) {
            builder.heartbeatSocketTimeout(PropertyUtils.getInt(props, HEARTBEAT_SOCKET_TIMEOUT));
        }
        if (PropertyUtils.isConfigured(props, LOCAL_THRESHOLD)) {
            builder.localThreshold(PropertyUtils.getInt(props, LOCAL_THRESHOLD));
        }
        if (PropertyUtils.isConfigured(props, REQUIRED_REPLICA_SET_NAME)) {
            builder.requiredReplicaSetName(PropertyUtils.getString(props, REQUIRED_REPLICA_SET_NAME));
        }
        if (PropertyUtils.isConfigured(props, CURSOR_FINALIZER_ENABLED)) {
            builder.cursorFinalizerEnabled(PropertyUtils.getBoolean(props, CURSOR_FINALIZER_ENABLED));
        }
        if (PropertyUtils.isConfigured(props, APPLICATION_NAME)) {
            builder.applicationName(PropertyUtils.getString(props, APPLICATION_NAME));
        }
        if (PropertyUtils.isConfigured(props, READ_PREFERENCE)) {
            // ReadPreference.valueOf expects a preference name such as "secondaryPreferred"; an
            // unrecognised name causes an exception while the options are being assembled.
            builder.readPreference(ReadPreference.valueOf(PropertyUtils.getString(props, READ_PREFERENCE)));
        }
        if (PropertyUtils.isConfigured(props, WRITE_CONCERN)) {
            // The write concern is resolved by its named constant, such as "MAJORITY", rather than
            // parsed from numeric settings.
            builder.writeConcern(WriteConcern.valueOf(PropertyUtils.getString(props, WRITE_CONCERN)));
        }
        if (PropertyUtils.isConfigured(props, READ_CONCERN)) {
            // This is the standard enum valueOf, so the text must match a constant name exactly,
            // for example "MAJORITY" and not "majority". Any other value throws
            // IllegalArgumentException.
            ReadConcernLevel level = ReadConcernLevel.valueOf(PropertyUtils.getString(props, READ_CONCERN));
            builder.readConcern(new ReadConcern(level));
        }
        // The builder is returned unbuilt so that callers can add further settings before calling
        // build(); getClient builds it immediately.
        return builder;
    }

    /**
     * Возвращает конструктор настроек mongo для указанных префиксов.
     *
     * @param properties    свойства
     * @param prefixes      префиксы свойств
     * @return              конструктор настроек mongo
     */
    public static MongoClientOptions.Builder getOptionsBuilder(Properties properties, String... prefixes) {
        // This convenience overload performs the same filter-then-map steps that getClient starts
        // with, for callers that construct the client themselves.
        return getOptionsBuilder(getMongoProperties(properties, prefixes));
    }
}
