/*
 * Lists the kinds of request; DebitTask passes DEBIT to its superclass.
 */
package net.elnotia.logic;

public enum Operation {
    RECHARGE, DEBIT, CHANGE_LIMIT, BLOCK_CARD
}
