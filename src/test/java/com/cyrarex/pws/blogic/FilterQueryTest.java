/*
 * Builds a filter on the "filter_purses" named query with one criterion of each kind and compares
 * the rendered SQL with the named query's text plus the expected clauses. It then reads the
 * repository's text again to show that rendering left the shared query untouched.
 */
package com.cyrarex.pws.blogic;

import static org.junit.Assert.assertEquals;

import com.cyrarex.pws.PWSUtilities;
import com.cyrarex.pws.blogic.FilterQuery.CriterionCondition;
import com.cyrarex.pws.blogic.FilterQuery.Operator;

import org.junit.Test;

/**
 * The criteria text FilterQuery appends to a named query.
 */
public class FilterQueryTest {

    @Test
    public void criteriaRenderAfterTheNamedSqlOfAClone() throws Exception {
        String base = PWSUtilities.getQueryRepository().getQuery("filter_purses").getQueryText();
        FilterQuery filter = new FilterQuery("filter_purses");
        filter.addCriterion("prs.service_id_web", Operator.IN_LIST, "1,2");
        filter.addCriterion("ch.card_holder_name", Operator.IS_NULL, "");
        // LIKE wraps both the column and the value in UPPER, making the match case-insensitive.
        filter.addCriterion("c.card_number", Operator.LIKE, "?");
        // A criterion with only a condition opens a group. It is the fourth one added, so its
        // index is 3, the index the sub-criteria target. Rendered, the first sub-criterion's AND
        // is dropped and the second's OR joins it to the first.
        filter.addCriterion(CriterionCondition.OR_COND);
        filter.addSubCriterion(3, "a", Operator.EQ, "1", CriterionCondition.AND_COND);
        filter.addSubCriterion(3, "b", Operator.GT, "2", CriterionCondition.OR_COND);
        // USER_PATTERN appends its text verbatim, without the padded AND that the other criteria
        // get.
        filter.addCriterion(Operator.USER_PATTERN, " AND 1 = 1");
        // With EXISTS, the column argument is the subquery text, wrapped in parentheses.
        filter.addCriterion("SELECT 1", Operator.EXISTS, "");
        assertEquals(base
                + "  AND  prs.service_id_web in (1,2) "
                + "  AND  ch.card_holder_name is null "
                + "  AND  UPPER(c.card_number) like UPPER(?) "
                + " OR  (   a = 1   OR  b > 2  ) "
                + " AND 1 = 1"
                + "  AND  EXISTS (SELECT 1)", filter.getFilterQuery().getQueryText());
        assertEquals(base, PWSUtilities.getQueryRepository().getQuery("filter_purses").getQueryText());
    }
}
