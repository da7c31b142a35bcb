package com.cyrarex.pws.actions;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSCard;
import com.cyrarex.pws.blogic.TaskToSend;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

/**
 * Page for recharge (DR) and debit (DD) requests for the electronic purses of the user's cards.
 * Requests are added to the user's task to send, with totals per service, and are sent either one
 * at a time or all at once.
 */
public class CreateDRAction extends TemplateAction {

    @Override
    protected void prepareData(ActionMapping mapping,
                               ActionForm actionForm,
                               HttpServletRequest req,
                               HttpServletResponse res)
            throws Exception
    {
        PWSUser user = getUser(req);
        req.setAttribute("cards", user.getWorkCardsWithElectrPurse());
        // The task's add and delete calls need its list and totals loaded first. The list is the
        // task's own, so it shows later changes; the totals are a copy, so a submit forwarded
        // back to the page reads them again here.
        TaskToSend task = user.getTaskToSend();
        req.setAttribute("drList", task.getTaskList());
        req.setAttribute("drTotals", task.getTotalTask());
    }

    @Override
    protected ActionForward loadPage(ActionMapping mapping,
                                     ActionForm actionForm,
                                     HttpServletRequest req,
                                     HttpServletResponse res)
            throws Exception
    {
        DynaActionForm form = (DynaActionForm) actionForm;
        String delID = req.getParameter("delID");
        // delType is the request's typeOper: 1 DR, 2 DD.
        if (delID != null) {
            getUser(req).getTaskToSend().deleteTask(delID, req.getParameter("delType"));
        }
        // The purses of the chosen card, only for a card of the list.
        String cardId = form.getString("cardId");
        if (PWSCard.checkCard(cardId, getUser(req).getWorkCardsWithElectrPurse())) {
            req.setAttribute("purses", getUser(req).getCard(cardId).getPurses());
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
        PWSUser user = getUser(req);
        // Browsers do not send an unchecked checkbox, so a missing parameter means false.
        form.set("sendOC", req.getParameter("sendOC") != null);

        // A value of 0 lets the checkbox decide, 1 forces 0 and 2 forces 1, as for lost cards.
        int canSendOCImm = user.getCanSendOCImm();
        int sendOC = 0;
        if (canSendOCImm == 0) {
            sendOC = ((Boolean) form.get("sendOC")).booleanValue() ? 1 : 0;
        }
        if (canSendOCImm == 2) {
            sendOC = 1;
        }
        boolean isSubmit = "1".equals(req.getParameter("submit"));
        if (isSubmit) {
            // CreateDRForm has checked the value, with a decimal comma allowed.
            Double value = Double.valueOf(form.getString("valueDR").replace(",", "."));
            int result = user.getTaskToSend().addTask(form.getString("cardId"), form.getString("serviceId"),
                    value, sendOC, form.getString("changeType"));
            if (result == 0) {
                String resultMsg = (sendOC == 0)
                        ? "Заявка создана. После проверки не забудьте отправить заявки."
                        : "Заявка создана и отправлена.";
                actionErrors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage(user.getTransText(resultMsg), false));
                saveMessages(req, actionErrors);
            } else {
                actionErrors.add("result", new ActionMessage(user.getTransText("Ошибка при создании заявки. Заявка не создана."), false));
                saveErrors(req, actionErrors);
            }
        } else if (req.getParameter("sendAll") != null) {
            user.getTaskToSend().sendAllTask();
        }
        return mapping.getInputForward();
    }
}
