package org.altevo.mongo.converter;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.data.annotation.Transient;

/**
 * Base of documents that carry free-form extra fields; {@link FlattenedFieldListener} stores them
 * flat in the document, beside its own properties.
 */
@Data
public abstract class FlattenedFields {
    @Transient
    private Map<String, Object> fields = new LinkedHashMap<>();
}
