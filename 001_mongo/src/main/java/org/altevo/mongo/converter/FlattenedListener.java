/*
 * Exposes the inherited field-listener behaviour as a Spring component bean.
 */
package org.altevo.mongo.converter;

import org.springframework.stereotype.Component;

@Component
public class FlattenedListener extends FlattenedFieldListener {
}
