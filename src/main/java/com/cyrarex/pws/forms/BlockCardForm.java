/*
 * Struts dynamic form holding a card id, a block comment and a sendOC flag for a card-block
 * request. validate skips all checks when a sendAll parameter is present. Otherwise it checks, in
 * order, that a card is chosen, that it is among the user's work cards, that no unsent block
 * request for it sits in the session's blockCardList, and the comment's characters and length. The
 * first failing check records one error and stops the rest. reset clears the card id and comment,
 * and clears sendOC only when the request lacks that parameter.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSCard;
import com.cyrarex.pws.blogic.PWSRequestLostCard;

import java.text.MessageFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class BlockCardForm extends DynaActionForm {

    private Log log = LogFactory.getLog(getClass());

    public BlockCardForm() {
        super();
    }

    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        String sendAll = request.getParameter("sendAll");
        if(sendAll!=null){
            // Returning null makes Struts treat the form as valid, so no field is checked.
            return null;
        }
        // The request principal is cast to PWSUser, and it translates every message below.
        PWSUser user = (PWSUser) request.getUserPrincipal();

        String msg;
        ActionErrors errors = new ActionErrors();

        try {
            // Both an empty id and the -1000 value count as no card chosen.
            if (getString("cardId").isEmpty() || getString("cardId").equals("-1000")) {
                msg = "Обязательное поле";
                errors.add("cardId", new ActionMessage("errorFormsArg0",
                    user.getTransText(msg,1)));
                // Throwing jumps to the catch block so later checks are skipped, while the error
                // already added stays in errors.
                throw new Exception();
            }

            if (!PWSCard.checkCard(getString("cardId"), user.getWorkCards())) {
                msg = "Неверный номер карты";
                errors.add("result", new ActionMessage("errorFormsArg0",
                    user.getTransText(msg)));
                throw new Exception();
            }
            String newTaskCard = getString("cardId");
            List<PWSRequestLostCard> blockCardList = (List<PWSRequestLostCard>)request.getSession().getAttribute("blockCardList");
            if(blockCardList!=null){
                for(PWSRequestLostCard blockCard:blockCardList){
                    // Only entries with send status 0 block a new request, so a card whose earlier
                    // request was sent passes this check.
                    if(blockCard.getCardNum().equals(newTaskCard) && blockCard.getSendStatus()==0){
                         msg = user.getTransText("Заявка на блокировку карты  №{0} уже создана. Для блокировки карты заявку необходимо отправить.");
                         // The card number fills the {0} placeholder of the translated text.
                         msg = MessageFormat.format(msg, newTaskCard);
                         errors.add("result", new ActionMessage("errorFormsArg0",
                             msg));
                         throw new Exception();
                    }
                }
            }
            // The whole comment must avoid the characters " ' & > <, and an empty comment matches.
            if (!getString("blockComment").matches("[^><\"'&]*")) {
                msg = "В комментарии недопустимы символы:";
                errors.add("blockComment", new ActionMessage("errorFormsArg0",
                    user.getTransText(msg) + " \" ' & > <"));
                throw new Exception();
            }
            // This runs after the character check, so for example a 41-character plain comment
            // fails here.
            if (getString("blockComment").length() > 40) {
                msg = "Длина комментария превышает 40 символов";
                errors.add("blockComment", new ActionMessage("errorFormsArg0",
                    user.getTransText(msg)));
                throw new Exception();
            }


        } catch (Exception e) {
            // The exceptions thrown above carry no message, because they only end the checks
            // early.
            log.error(e.getMessage());
            log.trace(e);
        }

        // An empty ActionErrors means validation passed.
        return errors;
    }

    public void reset(ActionMapping mapping, HttpServletRequest request){
        super.reset (mapping, request);
        // Without a sendOC parameter the flag is reset to false. Otherwise it is left for request
        // population to set.
        if(request.getParameter("sendOC") ==null ) set("sendOC", false);
        set("cardId","");
        set("blockComment","");
    }


}
