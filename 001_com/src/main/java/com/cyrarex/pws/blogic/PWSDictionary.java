package com.cyrarex.pws.blogic;

import com.cyrarex.pws.PWSUser;
import com.utils.common5.dbms.RepositoryException;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists for the portal's selection fields.
 */
public class PWSDictionary {

    private PWSDictionary() {
    }

    /**
     * The cards a lost-card request may be made for: the user's working cards with their holder
     * names, as a new list.
     */
    public static List<PWSCard> getOnceCardsWithHolder(PWSUser user) throws RepositoryException {
        return new ArrayList<PWSCard>(user.getWorkCards());
    }
}
