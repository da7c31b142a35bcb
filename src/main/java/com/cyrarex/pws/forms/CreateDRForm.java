package com.cyrarex.pws.forms;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.PWSCard;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class CreateDRForm extends DynaActionForm  {
	private Log log = LogFactory.getLog(getClass());

	@Override
	public ActionErrors validate (ActionMapping mapping, HttpServletRequest request) {

		// The principal must be a PWSUser, since every message below is translated through it.
		PWSUser user = (PWSUser) request.getUserPrincipal();
		String changeType = (String) get("changeType");
		ActionErrors errors = new ActionErrors();

		// Первая проверка: при наличии параметра sendAll форму валидировать не нужно
		String sendAll = request.getParameter("sendAll");

		// Если форма отправлена, то пытаемся что-то проверить, в противном случае не проверяем вообще
		boolean isSubmit = false;
		if (request.getParameter("submit") != null) {
			isSubmit = request.getParameter("submit").equals("1");
		}

		// Struts treats a null result as no errors, so sendAll, or any submit value other than
		// "1", skips validation entirely.
		if (sendAll != null) {
			return null;
		} else if (!isSubmit) {
			return null;
		}

		// Each failed check adds its message and then throws to skip the remaining checks, so at
		// most one error is reported per submit.
		try{
			// Поле Номер карты обязательно для заполнения:
			if (getString("cardId").isEmpty()) {
				errors.add("cardId", new ActionMessage("errorFormsArg0", user.getTransText("Обязательное поле")));
				// Пустой эксепшн
				throw new Exception();
			}

			// Номер карты должен проходить проверку статуса карты:
			if (!PWSCard.checkCard(getString("cardId"), user.getWorkCardsWithElectrPurse())) {
				String msg = "Неверный номер карты";
				errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText(msg)));
				// Пустой эксепшн
				throw new Exception();
			}

			// Поле Сервис (кошелек) обязательно для выбора
			if (getString("serviceId").equals("-1000")) {
				errors.add("serviceId", new ActionMessage("errorFormsArg0", user.getTransText("Обязательное поле")));
				// Пустой эксепшн
				throw new Exception();
			}

			// Поле Значение ОИ уходит на проверку:
			// Оно не должно быть пустым
			String valueDRStr = getString("valueDR");
			// This accepts a decimal comma, so "1,5" becomes "1.5". A value such as "1,000.5"
			// becomes "1.000.5" and fails to parse.
			valueDRStr = valueDRStr.replace(",", ".");
			if (valueDRStr.equals("")) {
				errors.add("valueDR", new ActionMessage("errorFormsArg0", user.getTransText("Обязательное поле")));
				// Пустой эксепшн
				throw new Exception();
			}

			// Оно должно проходить преобразование в число
			BigDecimal value = new BigDecimal(valueDRStr);

			// Оно должно иметь нужное количество знаков после запятой:
			// Нужное количество зависит от типа кошелька - для валют по числу знаков стоимости,
			// для услуг - по числу знаков количества
			if (getString("isCurr").equals("1")) {
				// Truncating to the allowed scale changes the value only if it has extra digits.
				// With 2 cost decimals, "10.005" becomes 10.00 and is rejected, while "10.50" is
				// kept. compareTo ignores scale, so "10.5" and "10.50" both pass.
				BigDecimal valueFmt = new BigDecimal(valueDRStr).setScale(user.getCostDecimalCount(), RoundingMode.DOWN);
				if (value.compareTo(valueFmt) != 0) {
					throw new NumberFormatException();
				}
			} else {
				BigDecimal valueFmt = new BigDecimal(valueDRStr).setScale(user.getAmountDecimalCount(), RoundingMode.DOWN);
				if (value.compareTo(valueFmt) != 0) {
					throw new NumberFormatException();
				}
			}

			// Оно должно быть больше нуля
			if (value.doubleValue() <= 0) {
				throw new NumberFormatException();
			}

			// Проверка на наличие кошелька на карте
			if (!user.checkPurseOnCard(getString("cardId"), getString("serviceId"))) {
				errors.add("serviceId", new ActionMessage("errorFormsArg0", user.getTransText("Заданный кошелек на карте отсутствует")));
				// Пустой эксепшн
				throw new Exception();
			}

			// Проверка на то, является ли кошелек эпшником:
			if (!user.checkPurseIsEP(getString("cardId"), getString("serviceId"))) {
				errors.add("serviceId", new ActionMessage("errorFormsArg0", user.getTransText("Заданный кошелек на карте не является электронным")));
				// Пустой эксепшн
				throw new Exception();
			}

			// Для типа изменения "1" проверяем, не больше ли лимита сумма поля:
			if (changeType.equals("1")) {
				String purseLimit = user.getPurseLimit(getString("cardId"), getString("serviceId"));
				// The offset of 7 skips the text "isCurr=". The flag is whatever lies between it
				// and "schemeName=", and it must be exactly "1" to count as a currency purse.
				String isCurr = purseLimit.substring(purseLimit.indexOf("isCurr=") + 7, purseLimit.indexOf("schemeName="));
				if (isCurr.equals("1")) {
					if (value.doubleValue() > 2000000) {
						errors.add("serviceId", new ActionMessage("errorFormsArg0", user.getTransText("ОП валютного кошелька не может превышать 2 000 000")));
						// Пустой эксепшн
						throw new Exception();
					}
				} else {
					if (value.doubleValue() > 20000000) {
						errors.add("serviceId", new ActionMessage("errorFormsArg0", user.getTransText("ОП кошелька услуги не может превышать 20 000 000")));
						// Пустой эксепшн
						throw new Exception();
					}
				}
			}

			// Проверяем, достаточно ли средств:
			// Это разные проверки в зависимости от типа ДР
			if (changeType.equals("1")) {
				// For change type "1" the amount is checked against the account rest. For other
				// types it is checked against the rest on the card's purse.
				if (!user.checkRestOnAcc(getString("serviceId"), value.doubleValue())) {
					errors.add("valueDR", new ActionMessage("errorFormsArg0", user.getTransText("Недостаточно средств на счете")));
					// Пустой эксепшн
					throw new Exception();
				}
			} else {
				// Проверка остатка на кошельке карты
				if (!user.checkRestOnAccDD(getString("cardId"), getString("serviceId"), value.doubleValue())) {
					errors.add("valueDR", new ActionMessage("errorFormsArg0", user.getTransText("Недостаточно средств на кошельке")));
					// Пустой эксепшн
					throw new Exception();
				}
			}


		} catch (RepositoryException e) {
			// A repository failure is logged and refuses the request.
			log.error(e.getMessage());
			log.trace(e);
			errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Ошибка при создании заявки. Заявка не создана.")));
		} catch (NumberFormatException e) {
			// Any NumberFormatException raised above, including one from parsing, ends here, and
			// the raw field text is echoed in the message.
			String errMsg = user.getTransText("Неверное значение ОИ:") + " " + getString("valueDR");
			errors.add("valueDR", new ActionMessage("errorFormsArg0", errMsg));
		} catch (Exception e) {
			// Ошибка уже добавлена в errors; any other failure refuses the request.
			if (errors.isEmpty())
				errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Ошибка при создании заявки. Заявка не создана.")));
		}
		return errors;
	}

}
