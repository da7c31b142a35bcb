/*
 * Reserves and checks a client's free security code numbers through two repository queries: one
 * lists the client's free numbers, the other claims one of them.
 */
package com.cyrarex.pws.mappers;

import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import java.util.List;

/**
 * The clients' security codes.
 */
public class SecurityCodeMapper {

    private List<Integer> findFree(Integer clientWebId) throws RepositoryException {
        return DBMSUtilities.buildList(PWSUtilities.getQueryRepository().getQuery("vc_free_codes"),
                new QueryParams(clientWebId), rs -> rs.getInt("code_number"));
    }

    /**
     * Reserves the client's lowest free code and returns its number.
     */
    public int reserveSecurityCodeNumber(Integer clientWebId) throws RepositoryException {
        // Tries the listed numbers in turn; an update count of 1 means this call claimed that
        // number, and any other count moves on to the next.
        for (Integer code : findFree(clientWebId)) {
            // another session may have taken it in between
            if (DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("vc_code_reserve"),
                    new QueryParams(clientWebId, code)) == 1) {
                return code;
            }
        }
        // Reached when the list is empty or every listed number was claimed first by another
        // session.
        throw new RepositoryException("No free security code for client " + clientWebId);
    }

    public boolean checkFreeSecurityCodeNumber(Integer clientWebId) throws RepositoryException {
        // Only reads the list, so true does not hold a number for a later
        // reserveSecurityCodeNumber call.
        return !findFree(clientWebId).isEmpty();
    }
}
