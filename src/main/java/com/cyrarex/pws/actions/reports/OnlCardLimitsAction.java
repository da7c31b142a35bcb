/*
 * Renders an HTML fragment with the online limits of one card belonging to the session user, and
 * writes it straight to the response instead of forwarding to a view. The card is found through
 * the user by the `cardnum` parameter. A first table always follows, with one row per card limit.
 * A second table with daily, weekly and monthly figures per service is added only when the card
 * has service limits. Every caption goes through the user's translation lookup, and the number
 * formats are built from the user's own patterns.
 */
package com.cyrarex.pws.actions.reports;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.OnlCard;
import com.cyrarex.pws.blogic.OnlLimitCard;
import com.cyrarex.pws.blogic.OnlLimitCardService;
import com.utils.common5.struts.BaseAction;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OnlCardLimitsAction extends BaseAction {
	private static Log log = LogFactory.getLog(OnlCardLimitsAction.class);

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {	
		String cardNum = request.getParameter("cardnum");
		PWSUser user = getUser(request);
		// With no user in the session the client gets a bare 500 with no body, and the null return
		// keeps Struts from forwarding anywhere.
		if (user == null) {
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return null;
		}
				
		OnlCard card = user.findOnlCard(cardNum);
		List<OnlLimitCard> cardsLimit = card.getOnlLimitCardList(user);
		List<OnlLimitCardService> cardsLimitSrv = card.getOnlLimitCardServiceList(); 
		// The "#" pattern prints counts as whole numbers with no grouping, so 5.0 becomes "5";
		// fractions are rounded half-even, so 2.5 becomes "2".
		DecimalFormat countFormat = new DecimalFormat("#");
		// Money amounts use `costFormat`, while `amountSrvcFormat` serves only the service rows
		// that are not currency, chosen per row in the second table.
		DecimalFormat costFormat = new DecimalFormat(user.getCostNumberPattern());
		DecimalFormat amountSrvcFormat = new DecimalFormat(user.getAmountNumberPattern());

		// Content type and encoding must be set before `getWriter`, since the servlet container
		// ignores encoding changes afterwards; otherwise the translated text would not be sent as
		// UTF-8.
		response.setContentType("text/html;charset=UTF-8");
		response.setCharacterEncoding("UTF-8");
		final PrintWriter out = response.getWriter();
		out.println("<div class=\"lim\">");
		out.println("<div class=\"caption-lim\">");
		out.println(user.getTransText("Online лимиты по карте"));
		out.println("</div>");
		out.println("<table class=\"simple lim-table\">\n<thead>\n" + 
		"<tr>\n<th>"); out.println(user.getTransText("Вид лимита"));
		out.println("</th>\n<th>"); out.println(user.getTransText("Лимит по сумме обслуживаний"));
		out.println("</th>\n<th>"); out.println(user.getTransText("Сумма обслуживаний"));
		out.println("</th>\n<th>"); out.println(user.getTransText("Лимит по количеству обслуживаний"));
		out.println("</th>\n<th>"); out.println(user.getTransText("Количество обслуживаний"));
		out.println("</th></tr></thead>\n");
		out.println("<tbody>\n");
	    // Each card limit gives one row of four value cells: sums use `costFormat` and counts use
	    // `countFormat`. A null value means no limit is set, so the translated "unlimited" label
	    // is printed in place of a number.
	    for (OnlLimitCard lim : cardsLimit){
	    	out.println("<tr>\n");
	    	out.println("<td class=\"withoutLeftBorder alignLeft\">"); out.println(user.getTransText(lim.getKindLimit())); out.println("</td>\n");
	    	out.println("<td>"); 
			if (lim.getSumLimit() == null)
				out.println(user.getTransText("Неограничено"));
			else
				out.println(costFormat.format(lim.getSumLimit()));
	    	out.println("</td>\n");
	    	out.println("<td>");
			if (lim.getSumLimitCurrent() == null)
				out.println(user.getTransText("Неограничено"));
			else
				out.println(costFormat.format(lim.getSumLimitCurrent()));
	    	out.println("</td>\n");
	    	out.println("<td>");
			if (lim.getCountLimit() == null)
				out.println(user.getTransText("Неограничено"));
			else
				out.println(countFormat.format(lim.getCountLimit()));
	    	out.println("</td>\n");
	    	out.println("<td>");
			if (lim.getCountLimitCurrent() == null)
				out.println(user.getTransText("Неограничено"));
			else
				out.println(countFormat.format(lim.getCountLimitCurrent()));
	    	out.println("</td>\n");
	    	out.println("</tr>\n");
	    }
	    out.println("</tbody></table>");

	    // The service table appears only for a non-null, non-empty list; otherwise the fragment
	    // holds just the card-limit table inside the wrapper div.
	    if ( (cardsLimitSrv != null) && (cardsLimitSrv.size() > 0) ){    
	    	out.println("<table class=\"simple lim-table\">\n<thead>\n" +  
	        "<tr>\n<th>"); out.println(user.getTransText("Кошелек")); out.println(" (" + user.getTransText("единица измерения") + ")");
	        out.println("</th>\n<th>"); out.println(user.getTransText("Вид лимита"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Суточный лимит"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Обслуживаний за сутки"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Недельный лимит"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Обслуживаний за неделю"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Месячный лимит"));
	        out.println("</th>\n<th>"); out.println(user.getTransText("Обслуживаний за месяц"));
	        out.println("</th></tr></thead>\n<tbody>\n");
	        DecimalFormat formatLim = null;
	        for (OnlLimitCardService lim : cardsLimitSrv){
		    	// Currency purses are formatted like costs and others with the amount pattern, so
		    	// one table can mix money and quantity rows; `formatLim` is reset on every row.
		    	if (lim.isCurrency()) formatLim = costFormat;
		    	else formatLim = amountSrvcFormat;
		    	out.println("<tr>\n");
		    	out.println("<td class=\"withoutLeftBorder alignLeft\">"); out.println(lim.getServiceNameWithMes()); out.println("</td>\n");
		    	// The flag column prints the translated "И" when `getIndLimit()` is true and "О"
		    	// otherwise.
		    	out.println("<td>"); out.println(lim.getIndLimit() ? user.getTransText("И") : user.getTransText("О")); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getDailyLimit())); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getDailyCurrent())); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getWeeklyLimit())); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getWeeklyCurrent())); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getMonthlyLimit())); out.println("</td>\n");
		    	out.println("<td>"); out.println(formatLim.format(lim.getMonthlyCurrent())); out.println("</td>\n");
		    	out.println("</tr>\n");
		    }
	    	out.println("</tbody></table>");
		}
		out.println("</div>");		
		// Flushing commits the whole fragment, and the null forward tells Struts the response is
		// already written.
		out.flush();
		return null;
	}	
}
