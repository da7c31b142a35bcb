/*
 * Renders the id column of a displaytag card table as a javascript link to win(), using one
 * special link for the row with id -1000.
 */
package com.cyrarex.pws.decorator;

import com.cyrarex.pws.blogic.PWSCard;

import org.displaytag.decorator.TableDecorator;

public class SelectCardNoHolderDecorator extends TableDecorator {
    
    public String getId() {
       PWSCard card = (PWSCard) getCurrentRowObject();
       String cardHref = "";
       // The -1000 row calls win() with no arguments. Every other row passes its id and a blank
       // string.
       if(card.getId().equals("-1000")) {
           cardHref = "<a href=\"javascript: win()\">Все карты</a>";
       } else
           cardHref = "<a href=\"javascript: win("+card.getId()+",' ')\">" + card.getId() + "</a>";
       return cardHref;
    }

}
