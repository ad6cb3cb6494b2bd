/*
 * Integration test that saves three plain map documents into an embedded MongoDB collection and
 * checks which of them a free-text search from QueryUtil.searchCriteria returns. Each lookup
 * applies the criteria to the name, address, salary and worth fields, sorts by name, and asserts
 * the count and order. The expectations require substring matching that ignores case and also
 * finds digits inside numeric values.
 */
package org.altevo.mongo.dao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.autoconfigure.data.mongo.DataMongoTest;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.context.junit4.SpringRunner;
import org.altevo.mongo.utils.QueryUtil;

@RunWith(SpringRunner.class)
@EnableAutoConfiguration
@ComponentScan(basePackages = {"org.altevo.lock"})
@ContextConfiguration(classes = {MongoDbTest.class})
@DataMongoTest
@TestPropertySource(properties = {
        "spring.mongodb.embedded.version=3.5.5"
})
public class MongoDbTest {

    @Autowired
    private MongoOperations mongoOperations;

    private final String collection = "dummy";

    @Test
    public void checkSearch() {

        add("Pat", "Raipur", 20000, 1001000.1501);
        add("Kate", "Bhilai", 15023, 200000);
        add("Lena", "Bhilai2000", 3456, 300000);

        // "at" occurs in Pat and Kate only. Lena's name and all three addresses lack it.
        List<Map> records = getRecords("at");
        Assert.assertEquals(2L, records.size());
        Assert.assertEquals("Kate", records.get(0).get("name"));
        Assert.assertEquals("Pat", records.get(1).get("name"));

        // Upper-case input must still find Pat, so the expected match ignores case.
        records = getRecords("PAT");
        Assert.assertEquals(1L, records.size());
        Assert.assertEquals("Pat", records.get(0).get("name"));

        // "150" occurs in Kate's salary 15023 and in Pat's worth 1001000.1501, so numeric fields
        // must match on their digits.
        records = getRecords("150");
        Assert.assertEquals(2L, records.size());
        Assert.assertEquals("Kate", records.get(0).get("name"));
        Assert.assertEquals("Pat", records.get(1).get("name"));

        // "2000" hits each record through a different field: Pat's salary 20000, Kate's worth
        // 200000 and Lena's address Bhilai2000.
        records = getRecords("2000");
        Assert.assertEquals(3L, records.size());
        Assert.assertEquals("Kate", records.get(0).get("name"));
        Assert.assertEquals("Lena", records.get(1).get("name"));
        Assert.assertEquals("Pat", records.get(2).get("name"));

    }

    private List<Map> getRecords(String text) {
        Criteria criteria = QueryUtil.searchCriteria(text, new String[]{"name", "address", "salary", "worth"});
        // Sorting ascending by name fixes the order that the assertions index into.
        return mongoOperations.find(Query.query(criteria).with(Sort.by(Sort.Direction.ASC, "name")), Map.class, collection);
    }

    private void add(String name, String address, int salary, double worth) {
        Map<String, Object> map = new HashMap<>();
        map.put("name", name);
        map.put("address", address);
        map.put("salary", salary);
        map.put("worth", worth);
        mongoOperations.save(map, collection);
    }
}
