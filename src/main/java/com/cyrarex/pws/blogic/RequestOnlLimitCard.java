package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;

import java.math.BigDecimal;
import java.util.List;

/**
 * A request to change the online limits of a card. It holds the card's current (old) daily,
 * weekly and monthly limits of its type, as text: the number, or "" when the limit is not set.
 */
public class RequestOnlLimitCard {

    /** Limit types: count of services, sum, one service's limit. */
    private static final int TYPE_COUNT = 1, TYPE_SUM = 2, TYPE_SERVICE = 3;

    private int sendStatus;
    private String oldDailyLimit;
    private String oldWeeklyLimit;
    private String oldMonthlyLimit;

    private RequestOnlLimitCard(Double oldDailyLimit, Double oldWeeklyLimit, Double oldMonthlyLimit) {
        this.oldDailyLimit = limitText(oldDailyLimit);
        this.oldWeeklyLimit = limitText(oldWeeklyLimit);
        this.oldMonthlyLimit = limitText(oldMonthlyLimit);
    }

    /**
     * A new, unsent request for the user's online card, holding the card's current limits of the
     * type (TYPE_COUNT, TYPE_SUM, or TYPE_SERVICE for serviceId). Null when the user has no such
     * card, the type is unknown, or the card has no limits of that type.
     */
    public static RequestOnlLimitCard createNewRequest(PWSUser user, String cardNum, Integer typeLimitId,
                                                       Integer serviceId) throws Exception {
        OnlCard card = user.findOnlCard(cardNum);
        if (card == null) {
            return null;
        }
        if (typeLimitId == TYPE_SERVICE) {
            OnlLimitCardService purse = card.findOnlPurseById(serviceId);
            if (purse == null) {
                return null;
            }
            return new RequestOnlLimitCard(purse.getDailyLimit(), purse.getWeeklyLimit(), purse.getMonthlyLimit());
        }
        if (typeLimitId != TYPE_COUNT && typeLimitId != TYPE_SUM) {
            return null;
        }
        // The rows come as daily, weekly, monthly (query onl_cards_limit).
        List<OnlLimitCard> limits = card.getOnlLimitCardList(user);
        if (limits == null || limits.size() < 3) {
            return null;
        }
        Double[] old = new Double[3];
        for (int i = 0; i < 3; i++) {
            old[i] = (typeLimitId == TYPE_COUNT) ? limits.get(i).getCountLimit() : limits.get(i).getSumLimit();
        }
        return new RequestOnlLimitCard(old[0], old[1], old[2]);
    }

    private static String limitText(Double limit) {
        return (limit == null) ? "" : BigDecimal.valueOf(limit).stripTrailingZeros().toPlainString();
    }

    /**
     * 0 not sent, 1 sent.
     */
    public int getSendStatus() {
        return sendStatus;
    }

    public String getOldDailyLimit() {
        return oldDailyLimit;
    }

    public String getOldWeeklyLimit() {
        return oldWeeklyLimit;
    }

    public String getOldMonthlyLimit() {
        return oldMonthlyLimit;
    }
}
