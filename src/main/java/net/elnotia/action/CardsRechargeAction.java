/*
 * Lists the current user's cards for a given operation as JSON. After the session permission
 * check, recharge and debit share one card query and card blocking uses another. Any other
 * operation is answered with 405.
 */
package net.elnotia.action;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import net.elnotia.logic.Card;
import net.elnotia.logic.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/cards/{operation}")
public class CardsRechargeAction extends AuthorizationAction {

    private static Log log = LogFactory.getLog(CardsRechargeAction.class);

    @GET
    @Produces("application/json")
    public List<Card> getCards(@Context HttpServletRequest request,
                                 @Context HttpServletResponse response,
                                 @PathParam("operation") Operation operation) throws IOException,
            NamingException, SQLException
    {
        List<Card> cards;

        String schemaDB = request.getServletContext().getInitParameter("schemaDB");

        response.setCharacterEncoding("utf-8");

        // Besides deciding, this call sets user, whose client id and card holder id filter the
        // queries below; with no user in the session it fails and the request gets 401.
        if (!hasPermissions(request, operation))
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No permission");
            return null;
        }

        try
        {
            if (operation == Operation.RECHARGE || operation == Operation.DEBIT)
            {
                cards = Card.findWorkCardsWithElectrPurse(user.getClientId(), user.getCardHolderIdForSql(), schemaDB);
                log.debug(cards);
                return cards;
            }
            else if (operation == Operation.BLOCK_CARD)
            {
                cards = Card.findWorkCards(user.getClientId(), user.getCardHolderIdForSql(), schemaDB);
                return cards;
            }
            else
            {
                // Operations other than these three pass hasPermissions through its default case,
                // so they are refused here with 405 rather than 401.
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return null;
            }
        }
        catch (Exception ex)
        {
            // Query failures are logged and reported as a bare 500, so the checked exceptions
            // declared on the method do not escape from this block.
            log.error(ex);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
    }
}
