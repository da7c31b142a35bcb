/*
 * Loads the sum and count limits of one card with the onl_cards_limit query, binding the card
 * number to all three parameters. Each row is held as a limit kind plus limit and current values.
 * The limit kind text is passed through the user's getTransText and then BLObject.getUTFText
 * before it is stored.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilderWithUser;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class OnlLimitCard extends BLObject {
    /**
     * Boxed values. A limit and its current value are both null when that limit column is NULL in
     * the row.
     */
    private String kindLimit;
    private Double sumLimit;
    private Double countLimit;
    private Double sumLimitCurrent;
    private Double countLimitCurrent;

    public OnlLimitCard(String kindLimit, Double sumLimit, Double countLimit, Double sumLimitCurrent, Double countLimitCurrent) {
        this.kindLimit = kindLimit;
        this.sumLimit = sumLimit;
        this.countLimit = countLimit;
        this.sumLimitCurrent = sumLimitCurrent;
        this.countLimitCurrent = countLimitCurrent;
    }

    public String getKindLimit() {
        return kindLimit;
    }

    public void setKindLimit(String kindLimit) {
        this.kindLimit = kindLimit;
    }

    public Double getSumLimit() {
        return sumLimit;
    }

    public void setSumLimit(Double sumLimit) {
        this.sumLimit = sumLimit;
    }

    public Double getCountLimit() {
        return countLimit;
    }

    public void setCountLimit(Double countLimit) {
        this.countLimit = countLimit;
    }

    public Double getSumLimitCurrent() {
        return sumLimitCurrent;
    }

    public void setSumLimitCurrent(Double sumLimitCurrent) {
        this.sumLimitCurrent = sumLimitCurrent;
    }

    public Double getCountLimitCurrent() {
        return countLimitCurrent;
    }

    public void setCountLimitCurrent(Double countLimitCurrent) {
        this.countLimitCurrent = countLimitCurrent;
    }

    /**
     * The repository query is cloned before use. A failure has its message logged and is rethrown.
     */
    public static List<OnlLimitCard> getOnlLimitCard(String cardNumber, PWSUser user) throws Exception {
        try {
            Query query = PWSUtilities.getQueryRepository().getQuery("onl_cards_limit");
            Query locQuery = query.clone();
            return DBMSUtilities.buildListWithUser(
                        locQuery,
                        new QueryParams(cardNumber, cardNumber, cardNumber),
                        new OnlLimitCardBuilder(),
                    user
                );
        } catch (Exception e) {
            log.error(e.getMessage());
            throw e;
        }
    }

    private static class OnlLimitCardBuilder implements ObjectBuilderWithUser<OnlLimitCard> {


        @Override
        public OnlLimitCard buildObject(ResultSet rs, PWSUser user) throws SQLException, RepositoryException {
            // getDouble returns 0 for SQL NULL, so wasNull is checked right after each limit
            // column. The current columns are read first and stay 0.0 when NULL themselves.
            // Example: sum_lim NULL and sum_cur 150 give two nulls; count_lim 10 and count_cur
            // NULL give 10.0 and 0.0.
            Double sumCur = rs.getDouble("sum_cur");
            Double countCur = rs.getDouble("count_cur");
            Double sumLim = rs.getDouble("sum_lim");
            if (rs.wasNull()) {
                sumLim = null;
                sumCur = null;
            }
            Double countLim = rs.getDouble("count_lim");
            if (rs.wasNull()) {
                countLim = null;
                countCur = null;
            }
            return new OnlLimitCard(
                    BLObject.getUTFText(user.getTransText(rs.getString("kind_lim")), 0),
                    sumLim,
                    countLim,
                    sumCur,
                    countCur
            );
        }
    }
}
