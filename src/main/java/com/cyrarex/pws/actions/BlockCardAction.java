/*
 * Serves a page for creating card-block requests, using the current user's TaskToSend object as
 * the shared store of pending requests. prepareData puts the selectable cards in the request and
 * the pending block list in the session. loadPage records the chosen card and can delete one
 * pending request. loadHandler either creates a new block request or, when the submit flag is not
 * "1", sends every pending request if asked to. The user's canSendOCImm setting decides whether a
 * new request is sent immediately, and the outcome is reported through Struts messages or errors.
 */
package com.cyrarex.pws.actions;

import com.cyrarex.pws.blogic.PWSDictionary;
import com.cyrarex.pws.blogic.TaskToSend;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

public class BlockCardAction extends TemplateAction {
    private static Log log = LogFactory.getLog(BlockCardAction.class);


    @Override
    protected void prepareData(ActionMapping mapping,
							   ActionForm actionForm,
							   HttpServletRequest req,
							   HttpServletResponse res)
            throws Exception
    {
        req.setAttribute("cards", PWSDictionary.getOnceCardsWithHolder(getUser(req)));
        // The pending list goes into the session rather than the request, so it is still there
        // when later requests render the page.
        req.getSession().setAttribute("blockCardList",getUser(req).getTaskToSend().getBlockCardList());
    }

    @Override
    protected ActionForward loadPage(ActionMapping mapping,
									 ActionForm actionForm,
									 HttpServletRequest req,
									 HttpServletResponse res)
            throws Exception
    {
        DynaActionForm form = (DynaActionForm) actionForm;
        // With no card chosen yet, the send-immediately checkbox is reset to false.
        if (form.get("cardId").equals("")) {
            form.set("sendOC", false);
        }
        // The request parameter is spelled cardID, but it is copied into the form property cardId.
        String cardID = req.getParameter("cardID");
        if (cardID != null) {
            form.set("cardId", cardID);
        }
        String delID = req.getParameter("delID");
        // The delID parameter removes that pending request from the user's task list before the
        // page is shown again.
        if (delID!=null) {
            getUser(req).getTaskToSend().deleteBlockCard(delID);
        }
        return mapping.getInputForward();
    }

    @Override
    protected ActionForward loadHandler(ActionMapping mapping,
										ActionForm actionForm,
										HttpServletRequest req,
										HttpServletResponse res)
            throws Exception
    {
        ActionMessages actionErrors = new ActionMessages();
        DynaActionForm form = (DynaActionForm) actionForm;

        log.info("loadHandler");
        // An unchecked checkbox sends no parameter, so the parameter's presence alone gives true
        // or false.
        form.set("sendOC", req.getParameter("sendOC") != null);


        int canSendOCImm = getUser(req).getCanSendOCImm();
        // Any canSendOCImm value other than 0, 1 or 2 leaves sendOC at 0, so nothing is sent
        // immediately.
        int sendOC = 0;

        if (canSendOCImm == 0) { // флаг "Отправлять немедленно" не заблокирован
            sendOC = ((Boolean) form.get("sendOC")).booleanValue()?1:0;
        }
        if (canSendOCImm == 1) { // блокировать отправку
            sendOC = 0;
        }
        if (canSendOCImm == 2) { // блокировать НЕотправку
            sendOC = 1;
        }
        boolean isSubmit = false;
        // Only the exact value "1" counts as a submit; a missing or different value takes the
        // sendAll branch.
        if (req.getParameter("submit") != null) {
            isSubmit = req.getParameter("submit").equals("1");
        }
        if (isSubmit) {
            int result = getUser(req).getTaskToSend().addBlockCardTask(form.getString("cardId"),
                    form.getString("blockComment"), sendOC);

            // A result of 0 means created and ERR_DBL_TASK that an unconfirmed request exists.
            // Anything else is a generic failure. Success is saved as a message, and failures as
            // errors under the "result" key.
            if (result == 0) {
                String resultMsg = "";
                // The success text depends on sendOC: either created and still to be sent, or
                // created and already sent.
                if (sendOC == 0) {
                    resultMsg = "Заявка на блокировку карты создана. После проверки не забудьте отправить заявки.";
                } else {
                    resultMsg = "Заявка на блокировку карты создана и отправлена.";
                }
                // Passing false to ActionMessage makes Struts show the translated text literally
                // instead of treating it as a resource key.
                actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(getUser(req).getTransText(resultMsg), false));
                saveMessages(req, actionErrors);
            } else if (result == TaskToSend.ERR_DBL_TASK) {
                actionErrors.add("result", new ActionMessage(getUser(req).getTransText("Заявка на блокировку карты не создана: уже имеется неподтвержденная заявка"), false));
                saveErrors(req, actionErrors);
            } else {
                actionErrors.add("result", new ActionMessage(getUser(req).getTransText("Ошибка при создании заявки. Заявка не создана."), false));
                saveErrors(req, actionErrors);
            }
        } else {
            String sendAll = req.getParameter("sendAll");
            // Sending all pending requests is only possible when no new request is submitted in
            // the same call.
            if (sendAll != null) {
                getUser(req).getTaskToSend().sendAllBlockCard();
            }
        }

        // The resolved checkbox state is also exposed as a request attribute for the view.
        req.setAttribute("sendOC", form.get("sendOC"));
        return mapping.getInputForward();
    }
}
