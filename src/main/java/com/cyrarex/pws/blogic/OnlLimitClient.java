/*
 * Loads client-level sum and count limits with the onl_limits_client query, binding the user's
 * online client id to all three parameters. Each row is held as a limit kind plus limit and
 * current values. Rows are built with the user, so the limit kind text goes through getTransText
 * and then getUTFText.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilderWithUser;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryParams;

import java.sql.ResultSet;
import java.util.List;

public class OnlLimitClient extends BLObject {
    /**
     * A limit and its current value are both null when that limit column is NULL in the row.
     */
    private String kindLimit;
    private Double sumLimit;
    private Double countLimit;
    private Double sumLimitCurrent;
    private Double countLimitCurrent;

    public OnlLimitClient(String kindLimit, Double sumLimit, Double countLimit, Double sumLimitCurrent, Double countLimitCurrent) {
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
     * Clones the repository query before use. Failures are logged as the exception object and
     * rethrown.
     */
    public static List<OnlLimitClient> getOnlLimitClient(PWSUser user) throws Exception {
        try {
            Query query = PWSUtilities.getQueryRepository().getQuery("onl_limits_client");
            Query locQuery = query.clone();
            final String onlClientId = user.getOnlClientId();
            return DBMSUtilities.buildListWithUser(locQuery,
                    new QueryParams(onlClientId, onlClientId, onlClientId),
                    new OnlLimitClientBuilderWithUser(),
                    user
            );
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    private static class OnlLimitClientBuilderWithUser implements ObjectBuilderWithUser<OnlLimitClient> {

        @Override
        public OnlLimitClient buildObject(ResultSet rs, PWSUser user) throws Exception {
            // Each wasNull check comes right after its limit column, since getDouble yields 0 for
            // NULL. The current columns are read earlier, so a NULL current value stays 0.0 unless
            // its limit is NULL. Example: sum_lim 500 and sum_cur NULL give 500.0 and 0.0;
            // count_lim NULL sets both count values to null.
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
            return new OnlLimitClient(
                    BLObject.getUTFText(user.getTransText(rs.getString("kind_lim")), 0),
                    sumLim,
                    countLim,
                    sumCur,
                    countCur
            );


        }
    }
}
