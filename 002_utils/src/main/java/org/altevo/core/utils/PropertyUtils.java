package org.altevo.core.utils;

import java.util.Properties;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for reading application properties.
 */
public class PropertyUtils {

    /**
     * Returns the given keys resolved through the prefixes.
     *
     * @param properties    application properties
     * @param keys          keys to copy
     * @param prefixes      key prefixes, tried in order; the first one set wins; none means the bare key
     * @return              new properties holding each key that is set under one of the prefixes
     */
    public static Properties getProperties(Properties properties, String[] keys, String... prefixes) {
        // Null or empty prefixes both mean one try with the bare key. For example, keys {dbName}
        // with prefixes app. and default. try "app.dbName" and then "default.dbName".
        String[] tried = ArrayUtils.isEmpty(prefixes) ? new String[]{""} : prefixes;
        Properties result = new Properties();
        for (String key : keys) {
            for (String prefix : tried) {
                String value = properties.getProperty(prefix + key);
                // An empty value counts as set and ends the search, unlike in isConfigured.
                if (value != null) {
                    // The result is keyed by the bare key, with the prefix dropped.
                    result.setProperty(key, value);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Tells whether the key has a non-blank value.
     *
     * @param properties    properties
     * @param key           key
     * @return              true if the value is not blank
     */
    public static boolean isConfigured(Properties properties, String key) {
        // A value of only whitespace counts as not configured.
        return StringUtils.isNotBlank(properties.getProperty(key));
    }

    /**
     * Returns the value of the key.
     *
     * @param properties    properties
     * @param key           key
     * @return              value, or null if unset
     */
    public static String getString(Properties properties, String key) {
        // Properties.getProperty also consults the defaults the Properties object was created
        // with.
        return properties.getProperty(key);
    }

    /**
     * Returns the value of the key as an int.
     *
     * @param properties    properties
     * @param key           key
     * @return              value as an int
     * @throws NumberFormatException if the value is not an integer
     */
    public static int getInt(Properties properties, String key) {
        // Surrounding spaces are trimmed, so " 42 " gives 42. A missing key reaches parseInt as
        // null and throws NumberFormatException.
        return Integer.parseInt(StringUtils.trim(getString(properties, key)));
    }

    /**
     * Returns the value of the key as a boolean: "true", "yes" and "on" in any case are true.
     *
     * @param properties    properties
     * @param key           key
     * @return              value as a boolean
     */
    public static boolean getBoolean(Properties properties, String key) {
        // A missing key gives false. The value is trimmed first, so " yes " is true.
        return BooleanUtils.toBoolean(StringUtils.trim(getString(properties, key)));
    }
}
