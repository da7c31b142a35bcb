/*
 * Handles the feedback page of the portal. A plain request shows the form. A submitted form stores
 * one feedback row for the signed-in user's client through the insFeedback query. The same page
 * then comes back with either a confirmation or an error message. Which of the two methods runs is
 * decided by TemplateAction.execute.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.PWSUtilities;
import com.utils.common5.dbms.DBMSUtilities;
import com.utils.common5.dbms.QueryParams;
import com.utils.common5.dbms.RepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

/**
 * Feedback page: a message checked by FeedbackForm is stored for the user's client.
 */
public class FeedbackAction extends TemplateAction {

    @Override
    protected ActionForward loadPage(ActionMapping mapping,
                                     ActionForm actionForm,
                                     HttpServletRequest req,
                                     HttpServletResponse res)
            throws Exception
    {
        // Nothing has to be loaded for the plain page, so the input forward leads straight back to
        // the form.
        return mapping.getInputForward();
    }

    @Override
    protected ActionForward loadHandler(ActionMapping mapping,
                                        ActionForm actionForm,
                                        HttpServletRequest req,
                                        HttpServletResponse res)
            throws Exception
    {
        DynaActionForm form = (DynaActionForm) actionForm;
        PWSUser user = getUser(req);
        ActionMessages messages = new ActionMessages();
        try {
            // The parameter order must match the placeholders of insFeedback: the client id, the
            // user id, then the three form fields as entered.
            DBMSUtilities.executeUpdate(PWSUtilities.getQueryRepository().getQuery("insFeedback"),
                    new QueryParams(user.getClientId(), user.getId(), form.getString("clientName"),
                            form.getString("clientMail"), form.getString("mailContent")));
            // The confirmation goes to the global messages, while a failure below goes to the
            // errors under the result property, so the page can show them in different places.
            messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(user.getTransText("Ваше обращение отправлено.", 1), false));
            saveMessages(req, messages);
        } catch (RepositoryException e) {
            // Only RepositoryException is caught here, and only its message is logged; any other
            // exception leaves loadHandler and reaches the caller.
            log.error(e.getMessage());
            messages.add("result", new ActionMessage(user.getTransText("Ошибка при отправке обращения. Обращение не отправлено.", 1), false));
            saveErrors(req, messages);
        }
        // Both outcomes return to the input page, which shows whichever message was saved above.
        return mapping.getInputForward();
    }
}
