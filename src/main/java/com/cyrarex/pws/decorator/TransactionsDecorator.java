/*
 * Formats the amount column of a displaytag transaction table with number patterns taken from the
 * session user, and picks the pattern for each row from the transaction's currency flag.
 */
package com.cyrarex.pws.decorator;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSTransaction;

import java.text.DecimalFormat;

import org.displaytag.decorator.TableDecorator;

/**
 * Transactions form decorator
 */

public class TransactionsDecorator extends TableDecorator{

    /**
     * Return formated ammount for transaction
     * @return String
     */
    
    public String getAmount () {
        // The user is read from the session under this exact key, and both patterns below come
        // from it.
        PWSUser user = (PWSUser) getPageContext().getSession().getAttribute("userPrinipal");
        DecimalFormat decimalFormat;
        // A zero amount shows as an empty cell rather than a formatted zero.
        if (((PWSTransaction) getCurrentRowObject()).getAmount () == 0) {
            return "";
        }
        // A flag of 1 selects the cost pattern, and any other value uses the amount pattern.
        if (((PWSTransaction) getCurrentRowObject()).getIsCurrency () == 1) {
            decimalFormat = new DecimalFormat (user.getCostNumberPattern ());
        } else {
            decimalFormat = new DecimalFormat (user.getAmountNumberPattern ());
        }
        return decimalFormat.format (((PWSTransaction) getCurrentRowObject ()).getAmount ());
    }
}
