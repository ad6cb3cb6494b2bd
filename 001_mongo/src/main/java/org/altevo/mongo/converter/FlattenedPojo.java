/*
 * A Lombok @Data bean with a name, an age, and further instances of itself held as an array, a
 * set, a list and string-keyed map values.
 */
package org.altevo.mongo.converter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;

@Data
public class FlattenedPojo extends FlattenedFields {
    private String name;
    private int age;
    private FlattenedPojo[] pojoArray;
    private Set<FlattenedPojo> pojoSet;
    private List<FlattenedPojo> pojoList;
    private Map<String, FlattenedPojo> pojoMap;
}
