/*
 * Saves a tree of FlattenedPojo objects, with array, list, set and map children, then reads it
 * back twice. The raw read checks that each extra field was written flat into its own
 * sub-document. The typed read checks that each extra field was restored into the field map of the
 * matching object.
 */
package org.altevo.mongo.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bson.Document;
import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.data.mongo.DataMongoTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Test of {@link FlattenedListener}
 */
@RunWith(SpringRunner.class)
@EnableAutoConfiguration
@ComponentScan(basePackages = {"org.altevo.mongo.converter"})
@ContextConfiguration(classes = {FlattenedListenerTest.class})
@DataMongoTest
public class FlattenedListenerTest {

    @Autowired
    private MongoOperations mongoOperations;

    // Both reads and the save use this one collection, so the query finds the document just saved.
    private final String collection = "flattened";

    @Test
    public void storesExtraFieldsFlatAndReadsThemBack() {
        // Only the second element of the array and the list has an extra field, so a walk that
        // pairs the wrong elements fails.
        FlattenedPojo root = pojo("root", true);
        root.setPojoArray(new FlattenedPojo[]{pojo("array0", false), pojo("array1", true)});
        root.setPojoList(Arrays.asList(pojo("list0", false), pojo("list1", true)));
        root.setPojoSet(Collections.singleton(pojo("set0", true)));
        root.setPojoMap(Collections.singletonMap("key0", pojo("map0", true)));
        mongoOperations.save(root, collection);

        Query query = Query.query(Criteria.where("name").is("root"));
        // Reading as Document.class skips mapping to FlattenedPojo, so the stored BSON keys,
        // including the flat "extra" keys, are seen as written.
        Document raw = mongoOperations.findOne(query, Document.class, collection);
        Assert.assertEquals("extra-root", raw.get("extra"));
        List<Document> array = raw.getList("pojoArray", Document.class);
        // array0 was built without an extra field, so any "extra" key here would have come from
        // another element.
        Assert.assertNull(array.get(0).get("extra"));
        Assert.assertEquals("extra-array1", array.get(1).get("extra"));
        Assert.assertEquals("extra-list1", raw.getList("pojoList", Document.class).get(1).get("extra"));
        // The set holds a single element, so its place in the BSON array is always index 0.
        Assert.assertEquals("extra-set0", raw.getList("pojoSet", Document.class).get(0).get("extra"));
        Assert.assertEquals("extra-map0", raw.get("pojoMap", Document.class).get("key0", Document.class).get("extra"));

        // The typed read maps the document back to FlattenedPojo, and stored keys that are not
        // properties are expected in getFields.
        FlattenedPojo loaded = mongoOperations.findOne(query, FlattenedPojo.class, collection);
        // Equality with a one-entry map means that properties such as name or the nested
        // collections were not copied into the root's fields.
        Assert.assertEquals(Collections.singletonMap("extra", "extra-root"), loaded.getFields());
        Assert.assertTrue(loaded.getPojoArray()[0].getFields().isEmpty());
        Assert.assertEquals("extra-array1", loaded.getPojoArray()[1].getFields().get("extra"));
        Assert.assertEquals("extra-list1", loaded.getPojoList().get(1).getFields().get("extra"));
        Assert.assertEquals("extra-set0", loaded.getPojoSet().iterator().next().getFields().get("extra"));
        Assert.assertEquals("extra-map0", loaded.getPojoMap().get("key0").getFields().get("extra"));
    }

    // With withExtra set, the map gets "extra" mapped to "extra-" plus the name, e.g.
    // pojo("list1", true) carries "extra-list1", the value the assertions look for.
    private FlattenedPojo pojo(String name, boolean withExtra) {
        FlattenedPojo pojo = new FlattenedPojo();
        pojo.setName(name);
        if (withExtra) {
            pojo.getFields().put("extra", "extra-" + name);
        }
        return pojo;
    }
}
