package org.altevo.mongo.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bson.Document;
import org.springframework.data.mongodb.core.query.Criteria;

/**
 * Utility methods for building mongodb queries.
 */
public class QueryUtil {

    /**
     * Returns a criteria that matches a document when any of the fields holds the text, case
     * ignored; numbers match on their digits. Needs MongoDB 4.0 or later ($convert).
     *
     * @param text      text to search for
     * @param fields    fields to search in
     * @return          search criteria
     */
    public static Criteria searchCriteria(String text, String[] fields) {
        // A $regex never matches a number, so each field is converted to a lower-case string and
        // searched with $indexOfCP.
        String lowerText = text.toLowerCase(Locale.ROOT);
        List<Document> matches = new ArrayList<>();
        for (String field : fields) {
            // Without onError, a value that cannot become a string, such as an object or array,
            // makes the query fail.
            Document asString = new Document("$convert", new Document("input", "$" + field).append("to", "string"));
            // $indexOfCP matches the text literally, not as a pattern, so regex characters in the
            // search text need no escaping.
            Document index = new Document("$indexOfCP", Arrays.asList(new Document("$toLower", asString), lowerText));
            // $indexOfCP gives -1 when the text is absent and 0 for a match at the start ("Abc"
            // searched for "a"), hence >= 0.
            matches.add(new Document("$gte", Arrays.asList(index, 0)));
        }
        return Criteria.where("$expr").is(new Document("$or", matches));
    }
}
