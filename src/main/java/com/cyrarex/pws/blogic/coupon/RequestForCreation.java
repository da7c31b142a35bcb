/*
 * Holds one request to create a group of coupons, linking the group to the client, login and order
 * it was placed under, together with its state and answer data. CouponService.addRequestToOrder
 * builds it with the four-argument constructor and stores it through the request mapper.
 * getStateName turns the numeric state into a display label.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.mappers.DomainObjectKeyInt;

import java.sql.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RequestForCreation extends DomainObjectKeyInt {

    private static Log log = LogFactory.getLog(RequestForCreation.class);

    private int stateId; // состояние заявки

    private Integer clientWebId; // клиент
    private Integer loginId; // логин
    private Integer orderId; // заказ
    private GroupCoupons groupCoupons; // группа купонов

    /**
     * These are java.sql.Date values, unlike the java.util.Date fields in Coupon.
     */
    private Date dateCreate; // дата создания заявки
    private Date dateAnswer; // дата ответа на заявку

    private int cancelCause; // причина отказа

    /**
     * Leaves every field at its default: null references, with stateId and cancelCause at 0.
     */
    public RequestForCreation() {
    }

    /**
     * Every request built here starts in state 0, the created label. Both dates stay null and
     * cancelCause stays 0 until set through the setters.
     */
    public RequestForCreation(GroupCoupons groupCoupons, Integer clientWebId, Integer loginId, Integer orderId) {
        this.groupCoupons = groupCoupons;
        this.clientWebId = clientWebId;
        this.loginId = loginId;
        this.orderId = orderId;
        this.stateId = 0;
    }

    /**
     * Only codes 0, 1, 3 and 4 have labels, so any other value, including 2, yields the default
     * label.
     */
    public String getStateName() {
        switch (stateId) {
            case 0:
                return "Создана";
            case 1:
                return "Формируется";
            case 3:
                return "Принята";
            case 4:
                return "Отклонена";
            default:
                return "Не определена";
        }
    }

    // Getters and Setters
    public Integer getOrderId() {
        return orderId;
    }

    public void setOrderId(Integer orderId) {
        this.orderId = orderId;
    }

    public Integer getClientWebId() {
        return clientWebId;
    }

    public void setClientWebId(Integer clientWebId) {
        this.clientWebId = clientWebId;
    }

    public Integer getLoginId() {
        return loginId;
    }

    public void setLoginId(Integer loginId) {
        this.loginId = loginId;
    }

    public int getStateId() {
        return stateId;
    }

    public void setStateId(int stateId) {
        this.stateId = stateId;
    }

    public Date getDateCreate() {
        return dateCreate;
    }

    public void setDateCreate(Date dateCreate) {
        this.dateCreate = dateCreate;
    }

    public Date getDateAnswer() {
        return dateAnswer;
    }

    public void setDateAnswer(Date dateAnswer) {
        this.dateAnswer = dateAnswer;
    }

    public int getCancelCause() {
        return cancelCause;
    }

    public void setCancelCause(int cancelCause) {
        this.cancelCause = cancelCause;
    }

    public GroupCoupons getGroupCoupons() {
        return groupCoupons;
    }

    public void setGroupCoupons(GroupCoupons groupCoupons) {
        this.groupCoupons = groupCoupons;
    }
}
