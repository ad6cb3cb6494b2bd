package org.altevo.mongo.converter;

import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.AfterConvertEvent;
import org.springframework.data.mongodb.core.mapping.event.BeforeSaveEvent;
import org.springframework.util.ReflectionUtils;

/**
 * Writes the extra fields of {@link FlattenedFields} objects flat into their documents on save, and
 * reads the keys that are no property back into them on load, at any depth of nesting.
 */
public class FlattenedFieldListener extends AbstractMongoEventListener<FlattenedFields> {

    @Override
    public void onBeforeSave(BeforeSaveEvent<FlattenedFields> event) {
        // Extra fields are added to the document the converter has already built, so they sit flat
        // beside the properties. Nothing is saved under a "fields" key.
        walk(event.getSource(), event.getDocument(), true);
    }

    @Override
    public void onAfterConvert(AfterConvertEvent<FlattenedFields> event) {
        walk(event.getSource(), event.getDocument(), false);
    }

    /**
     * Walks an object and its BSON value side by side: a property with the key of its name,
     * element i of an array or collection with element i of the BSON array, a map entry with the
     * key of the same name.
     */
    private static void walk(Object value, Object bson, boolean save) {
        // An array is wrapped as a list so it takes the collection branch and is paired with the
        // BSON array element by element.
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        // Elements are paired by position. Collection elements beyond the length of the BSON list
        // are skipped.
        if (value instanceof Collection && bson instanceof List) {
            Iterator<?> items = ((List<?>) bson).iterator();
            for (Object item : (Collection<?>) value) {
                // When the BSON list is shorter, the remaining elements get no walk and keep their
                // extras unread or unwritten.
                if (items.hasNext()) {
                    walk(item, items.next(), save);
                }
            }
        } else if (value instanceof Map && bson instanceof Document) {
            ((Map<?, ?>) value).forEach((key, item) -> walk(item, ((Document) bson).get(String.valueOf(key)), save));
        } else if (value != null && bson instanceof Document) {
            Document document = (Document) bson;
            // _id and _class are never taken as extras on load, even when no field has that name.
            Set<String> properties = new HashSet<>(Arrays.asList("_id", "_class"));
            // Effectively final copy so the lambdas below can capture it.
            Object object = value;
            // Superclass fields are included, so the transient "fields" map also lands in
            // properties. A stored "fields" key is therefore never read back as an extra. Keys are
            // matched by Java field name.
            ReflectionUtils.doWithFields(object.getClass(), field -> {
                ReflectionUtils.makeAccessible(field);
                properties.add(field.getName());
                walk(field.get(object), document.get(field.getName()), save);
            }, field -> !Modifier.isStatic(field.getModifiers()));
            // This runs after the field walk because the load branch needs the complete set of
            // property names.
            if (object instanceof FlattenedFields) {
                Map<String, Object> fields = ((FlattenedFields) object).getFields();
                if (save) {
                    // putIfAbsent keeps the value a property wrote when an extra field has the
                    // same key.
                    fields.forEach(document::putIfAbsent);
                } else {
                    // On load, every other key at this level becomes an extra, holding its raw
                    // BSON value. A nested Document stays a Document. An existing entry with the
                    // same key is overwritten.
                    document.forEach((key, item) -> {
                        if (!properties.contains(key)) {
                            fields.put(key, item);
                        }
                    });
                }
            }
        }
    }
}
