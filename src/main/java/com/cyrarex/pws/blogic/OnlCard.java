/*
 * Holds one card row loaded by the onl_cards query and exposes its schedule, plate number, type
 * code and limit data. getOnlCards binds the user's client id and, only when the user may see own
 * cards only, the cardholder id (otherwise null). OnlCardBuilder maps each result row to an
 * instance. Limit and purse data are not held by the object: each getter for them runs its query
 * again by card number.
 */
package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.BLObject;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.ObjectBuilderWithUser;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class OnlCard extends BLObject {

    private String cardNum, workTime, days, plateNum;
    private int cardType;

    private List<OnlLimitCard> onlLimitCardList;
    private List<OnlLimitCardService> onlLimitCardServiceList;

    public OnlCard(String cardNum, String workTime, String days, String plateNum, int cardType) {
        this.cardNum = cardNum;
        this.workTime = workTime;
        this.days = days;
        this.plateNum = plateNum;
        this.cardType = cardType;

    }

    /**
     * Returns the first service whose serviceWebId equals id, or null. id is unboxed for the
     * comparison, so a null id throws NullPointerException. A failed query yields an empty list
     * and therefore null.
     */
    public OnlLimitCardService findOnlPurseById(Integer id){
        List<OnlLimitCardService> pursesLimitList = getOnlLimitCardServiceList();
        for (OnlLimitCardService p: pursesLimitList){
            if (p.getServiceWebId()==id){
                return p;
            }
        }
        return null;
    }

    /**
     * On any failure the message is logged and null is returned, unlike
     * getOnlLimitCardServiceList, which returns an empty list.
     */
    public List<OnlLimitCard> getOnlLimitCardList(PWSUser user) {
        try {
            return OnlLimitCard.getOnlLimitCard(cardNum, user);
        } catch (Exception e) {
            log.error(e.getMessage());
            return null;
        }

    }
    public List<OnlLimitCardService> getOnlLimitCardServiceList() {
        try {
            return OnlLimitCardService.getOnlLimitCardService(cardNum);
        } catch (Exception e) {
            log.error(e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * Joins the names of services whose indLimit flag is false with ", ", e.g. names A and B give
     * "A, B". No such services give an empty string.
     */
    public String getPursesTotalList(){
        List<OnlLimitCardService> pursesLimitList = getOnlLimitCardServiceList();
        List<OnlLimitCardService> pursesTotalList = new ArrayList<>();
        for (OnlLimitCardService p: pursesLimitList){
            if(p.getIndLimit()==false){
                pursesTotalList.add(p);
            }
        }
        String pursesStr = "";
        if (pursesTotalList.size()>0) {

            pursesStr += pursesTotalList.get(0).getServiceNameWithMes();
            for (int i = 1; i < (pursesTotalList.size()); i++) {
                pursesStr += ", ";
                pursesStr += pursesTotalList.get(i).getServiceNameWithMes();
            }
        }
        return pursesStr;
    }
    public String getPlateNum() {
        return plateNum;
    }

    public int getCardType() {
        return cardType;
    }

    public String getDays() {
        return days;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getWorkTime(){
        return workTime;
    }

    /**
     * RepositoryException is printed and rethrown; other exceptions pass straight to the caller.
     */
    public static List<OnlCard> getOnlCards(PWSUser user) throws Exception {
        try {
            String cardHolderId = null;
            if (user.accessOwnCardsOnly()){
                cardHolderId = user.getCardHolderId();
            }

            return DBMSUtilities.buildListWithUser(
                    PWSUtilities.getQueryRepository().getQuery("onl_cards"),
                    new QueryParams(user.getOnlClientId(), cardHolderId),
                    new OnlCardBuilder(),
                    user
            );
        } catch (RepositoryException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Maps the type codes 1, 2, 3, 4, 6 and 9 to labels; any other code, including 5, 7 and 8,
     * gives "not defined".
     */
    public String getOnlType(){
        switch (cardType){
            case 1:
                return "100% Offline (A)";
            case 2:
                return "Offline + 0% online (B)";
            case 3:
                return "Offline + 100% online (C)";
            case 4:
                return "100% online (D)";
            case 6:
                return "100%(online + offline) (F)";
            case 9:
                return "Сетевая карта (K)";

        }
        return "not defined";
    }

    private static class OnlCardBuilder implements ObjectBuilderWithUser<OnlCard> {

        @Override
        public OnlCard buildObject(ResultSet rs, PWSUser user) throws Exception {
            return new OnlCard(rs.getString("card_num"),
                    rs.getString("worktime"),
                    rs.getString("days_schedule"),
                    rs.getString("plate_num"),
                    rs.getInt("card_type")
            );


        }
    }
    /**
     * Linear match on card number; an empty list gives false.
     */
    public static Boolean checkCard( String cardNum, List<OnlCard> cardList){

        for(OnlCard card : cardList){
            if(card.getCardNum().equals(cardNum)) return true;
        }
        return false;
    }

}
