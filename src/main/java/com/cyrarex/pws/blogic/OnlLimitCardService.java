/*
 * Loads per-service limits for one card with the onl_card_limits_srv query, binding the card
 * number to both parameters. It holds daily, weekly and monthly limits with their current values,
 * the service's web id, its display name, a currency flag and an individual-limit flag. OnlCard
 * uses the web id for lookup and the individual-limit flag to choose which names go into its total
 * list. No user takes part in loading, so names are not passed through getTransText.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilder;
import com.utils.common5.dbms.Query;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class OnlLimitCardService extends BLObject {

    /**
     * Primitive doubles: a NULL column arrives as 0.0, so NULL and zero cannot be told apart.
     */
    private double dailyLimit;
    private double weeklyLimit;
    private double monthlyLimit;
    private double dailyCurrent;
    private double weeklyCurrent;
    private double monthlyCurrent;
    private int serviceWebId;
    /**
     * In loaded rows this comes from getBoolean, which gives false for NULL, so it is not null
     * there.
     */
    private Boolean isIndLimit;
    private String serviceNameWithMes;
    private boolean isCurrency;


    /**
     * Argument order differs from field order: the name comes before the currency flag, and the
     * individual-limit flag comes last.
     */
    public OnlLimitCardService(double dailyLimit, double weeklyLimit, double monthlyLimit, double dailyCurrent,
                               double weeklyCurrent, double monthlyCurrent, int serviceWebId, String serviceNameWithMes, boolean currency, Boolean isIndLimit) {
        this.dailyLimit = dailyLimit;
        this.weeklyLimit = weeklyLimit;
        this.monthlyLimit = monthlyLimit;
        this.dailyCurrent = dailyCurrent;
        this.weeklyCurrent = weeklyCurrent;
        this.monthlyCurrent = monthlyCurrent;
        this.serviceWebId = serviceWebId;
        this.serviceNameWithMes = serviceNameWithMes;
        this.isCurrency = currency;
        this.isIndLimit=isIndLimit;

    }
    public Boolean getIndLimit() {
        return isIndLimit;
    }

    public void setIndLimit(Boolean indLimit) {
        isIndLimit = indLimit;
    }
    public boolean isCurrency() {
        return isCurrency;
    }

    public void setCurrency(boolean currency) {
        isCurrency = currency;
    }



    public String getServiceNameWithMes() {
        return serviceNameWithMes;
    }

    public void setServiceNameWithMes(String serviceNameWithMes) {
        this.serviceNameWithMes = serviceNameWithMes;
    }

    public double getDailyCurrent() {
        return dailyCurrent;
    }

    public void setDailyCurrent(double dailyCurrent) {
        this.dailyCurrent = dailyCurrent;
    }

    public double getWeeklyCurrent() {
        return weeklyCurrent;
    }

    public void setWeeklyCurrent(double weeklyCurrent) {
        this.weeklyCurrent = weeklyCurrent;
    }

    public double getMonthlyCurrent() {
        return monthlyCurrent;
    }

    public void setMonthlyCurrent(double monthlyCurrent) {
        this.monthlyCurrent = monthlyCurrent;
    }

    public double getDailyLimit() {
        return dailyLimit;
    }

    public void setDailyLimit(double dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    public double getWeeklyLimit() {
        return weeklyLimit;
    }

    public void setWeeklyLimit(double weeklyLimit) {
        this.weeklyLimit = weeklyLimit;
    }

    public double getMonthlyLimit() {
        return monthlyLimit;
    }

    public void setMonthlyLimit(double monthlyLimit) {
        this.monthlyLimit = monthlyLimit;
    }

    public int getServiceWebId() {
        return serviceWebId;
    }

    public void setServiceWebId(int serviceWebId) {
        this.serviceWebId = serviceWebId;
    }

    /**
     * The repository query is cloned before use. The exception object itself is logged and
     * rethrown.
     */
    public static List<OnlLimitCardService> getOnlLimitCardService(String cardNumber) throws Exception {
        try {
            Query query = PWSUtilities.getQueryRepository().getQuery("onl_card_limits_srv");
            Query locQuery = query.clone();
            return DBMSUtilities.buildList(
                    locQuery,
                    new QueryParams(cardNumber, cardNumber),
                    new OnlLimitBuilder()
            );
        } catch (Exception e) {
            log.error(e);
            throw e;
        }
    }

    private static class OnlLimitBuilder implements ObjectBuilder<OnlLimitCardService> {
        @Override
        public OnlLimitCardService buildObject(ResultSet rs) throws SQLException, RepositoryException {
            // Column reads follow the constructor's argument order; getUTFText is applied to the
            // service name only.
            return new OnlLimitCardService(
                    rs.getDouble("daily_limit"),
                    rs.getDouble("weekly_limit"),
                    rs.getDouble("monthly_limit"),
                    rs.getDouble("daily_current"),
                    rs.getDouble("weekly_current"),
                    rs.getDouble("monthly_current"),
                    rs.getInt("service_id_web"),
                    BLObject.getUTFText(rs.getString("service_name_mes"), 0),
                    rs.getBoolean("is_currency"),
                    rs.getBoolean("is_ind_limit")



                    );
        }
    }
}
