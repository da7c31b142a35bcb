/*
 * Handles a POST that blocks a card. After a permission check it builds a BlockCardTask for the
 * signed-in user from the card and comment in the path. It then validates and saves the task in
 * the schema named by the schemaDB context parameter and returns the new task id. Errors are sent
 * with sendError and also returned.
 */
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

    private static Log log = LogFactory.getLog(BlockCardAction.class);

    @POST
    @Produces("application/json")
    public int putBlockCard(@Context HttpServletRequest request, @Context HttpServletResponse response,
            @PathParam("card") String cardNumber,
            @PathParam("comment") String comment
            )
            throws IOException
    {
        String schemaDB = request.getServletContext().getInitParameter("schemaDB");
        response.setCharacterEncoding("utf-8");
        // Without the BLOCK_CARD permission the request ends with 401 and -1 before any task is
        // built.
        if (!hasPermissions(request, Operation.BLOCK_CARD))
        {
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "No permission");
            return -1;
        }
        // placeholder path segment standing for an empty comment
        if (comment.equals("EMPTY_COMMENT")) {
            comment = "";
        }
        BlockCardTask task =new BlockCardTask(user.getId(), user.getClientId(), user.getCardHolderIdForSql(), cardNumber, comment, BlockCardTask.SEND_IMMEDIATE);

        try{
            // Any validation result other than 200 is sent as the 400 message and returned.
            int codeError = task.validate(user, schemaDB);
            if (codeError != 200){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, String.valueOf(codeError));
                return codeError;
            }
            int newTaskId = task.save(schemaDB);
            // save reports failure through reserved ids: ERR_ID gives 500 and ERR_DBL_TASK gives
            // 400 with message "111"; any other value is the new task id.
            if (newTaskId == BlockCardTask.ERR_ID){
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(newTaskId));
                return newTaskId;
            }
            else if (newTaskId == BlockCardTask.ERR_DBL_TASK){
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "111");
                return newTaskId;
            } else {
                return newTaskId;
            }
        }catch (Exception e){
            // An exception from validate or save is logged and reported as 500 with ERR_ID, which
            // is then returned below.
            log.error(e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(BlockCardTask.ERR_ID));
        }
        return BlockCardTask.ERR_ID;
    }

}
