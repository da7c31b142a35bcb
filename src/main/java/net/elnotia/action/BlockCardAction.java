package net.elnotia.action;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;

import net.elnotia.logic.BlockCardTask;
import net.elnotia.logic.Operation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Path("/BLOCK_CARD/{card}/{comment}")
public class BlockCardAction extends AuthorizationAction {

    private static Log log = LogFactory.getLog(PursesRechargeAction.class);

    @POST
    @Produces("application/json")
    public int putRecharge(@Context HttpServletRequest request, @Context HttpServletResponse response,
            @PathParam("card") String cardNumber,
            @PathParam("comment") String comment
            )
            throws IOException
    {
        String schemaDB = request.getServletContext().getInitParameter("schemaDB");
        response.setCharacterEncoding("utf-8");
        if (!hasPermissions(request, Operation.BLOCK_CARD))
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No permission");
            return -1;
        }
        // placeholder path segment standing for an empty comment
        if (comment.equals("EMPTY_COMMENT")) {
            comment = "";
        }
        BlockCardTask task =new BlockCardTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), cardNumber, comment, 1);

        try{
            int codeError = task.validate(user, schemaDB);
            if (codeError != 200){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, new Integer(codeError).toString());
                return codeError;
            }
            int newTaskId = task.save(schemaDB);
            if (newTaskId == -1){
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new Integer(newTaskId).toString());
                return newTaskId;
            }
            else if (newTaskId == -2){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "111");
                return newTaskId;
            } else {
                return newTaskId;
            }
        }catch (Exception e){
            log.error(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new Integer(-1).toString());
        }
        return -1;
    }

}
