/*
 * Validates the feedback form: a name, a reply e-mail address and message text are required, the
 * address must match validateEmail's pattern, and the text may not contain angle brackets. Each
 * message is translated through the request's PWSUser principal.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.PWSUser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class FeedbackForm extends DynaActionForm {

	public boolean validateEmail(String email) {
		Pattern p = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_\\.\\-+]*@([a-zA-Z0-9-]{2,}\\.)+([a-zA-Z]{2,}|[a-zA-Z]{2}\\.[a-zA-Z]{2})$");
		Matcher m = p.matcher(email);
		return m.matches();
	}

	@Override
	public ActionErrors validate(ActionMapping        mapping, HttpServletRequest request) {
		PWSUser user = (PWSUser) request.getUserPrincipal();

		// Unlike CreateDRForm, every failing field adds its own error, so several messages can be
		// shown together.
		ActionErrors errors = new ActionErrors();
		if(getString("clientName").equals("")){
			errors.add("clientName", new ActionMessage("errorFormsArg0", user.getTransText("Введите ваше имя", 1)));
		}
		String addresses = getString("clientMail");
		// An empty address gets only the required-field message, because the format check runs
		// only on non-empty input.
		if(addresses.equals("")){
			errors.add("clientMail", new ActionMessage("errorFormsArg0", user.getTransText("Введите адрес вашей электронной почты для ответа"
					, 1)));
		}else if (!validateEmail(addresses)) {
			errors.add("clientMail", new ActionMessage("errorFormsArg0", user.getTransText("Неправильный адрес электронной почты", 1)));
		}
		if(getString("mailContent").equals("")){
			errors.add("mailContent", new ActionMessage("errorFormsArg0", user.getTransText("Введите текст обращения", 1)));
		}
		// Angle brackets are refused anywhere in the text.
		if (getString("mailContent").contains("<") || getString("mailContent").contains(">")) {
			errors.add("mailContent", new ActionMessage("errorFormsArg0", user.getTransText("Текст обращения не может содержать символы '<' и '>'", 1)));

		}
		return errors;
	}
}
