/*
 * Enumeration with the single constant N_A.
 */
package org.altevo.mongo.utils;

public enum Status {
    N_A
}
