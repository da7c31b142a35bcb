package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;

/**
 * One row of the DR/DD totals: the signed amounts of one service and operation (recharges
 * positive, debits negative), not sent and sent.
 */
public class TotalRequestDR {

    private String serviceName;
    private double totalNotSendAmount;
    private double totalSendAmount;
    private String changeType;
    private boolean isCurrency;
    private String serviceId;

    /**
     * The user is not needed by the totals themselves.
     */
    public TotalRequestDR(String serviceName, double totalNotSendAmount, double totalSendAmount, String changeType,
                          boolean isCurrency, PWSUser user, String serviceId) {
        this.serviceName = serviceName;
        this.totalNotSendAmount = totalNotSendAmount;
        this.totalSendAmount = totalSendAmount;
        this.changeType = changeType;
        this.isCurrency = isCurrency;
        this.serviceId = serviceId;
    }

    public void plusTotalSendAmount(double amount) {
        totalSendAmount += amount;
    }

    public void plusTotalNotSendAmount(double amount) {
        totalNotSendAmount += amount;
    }

    public void minusTotalNotSendAmount(double amount) {
        totalNotSendAmount -= amount;
    }

    public String getServiceName() {
        return serviceName;
    }

    public double getTotalNotSendAmount() {
        return totalNotSendAmount;
    }

    public double getTotalSendAmount() {
        return totalSendAmount;
    }

    /**
     * "1" recharge, "2" debit.
     */
    public String getChangeType() {
        return changeType;
    }

    public boolean isCurrency() {
        return isCurrency;
    }

    public String getServiceId() {
        return serviceId;
    }
}
