/*
 * Answers requests about an online card with a JSON object of string pairs, chosen by the
 * `typeReq` parameter. "serviceList" maps each service web id to its display name. "limits"
 * creates a limit-change request through `RequestOnlLimitCard.createNewRequest` and returns its
 * old daily, weekly and monthly limits, plus the card's purse totals for a purse whose limit is
 * not individual. A missing required parameter ends the call with a null forward and nothing
 * written. Any other `typeReq` leaves the map null, which Jackson writes as JSON `null`.
 */
package com.cyrarex.pws.actions.reports;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.actions.TemplateAction;
import com.cyrarex.pws.blogic.OnlCard;
import com.cyrarex.pws.blogic.OnlLimitCardService;
import com.cyrarex.pws.blogic.RequestOnlLimitCard;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.codehaus.jackson.map.ObjectMapper;

public class OnlRequestAction extends TemplateAction {
	private static Log log = LogFactory.getLog(OnlRequestAction.class);

	@Override
	protected ActionForward loadPage(ActionMapping mapping, ActionForm actionForm, HttpServletRequest req,
			HttpServletResponse res) throws Exception {

		if (req.getParameter("typeReq") == null) return null;
		String typeReq = req.getParameter("typeReq");

		if (req.getParameter("cardnum") == null) return null;
		String cardNum = req.getParameter("cardnum");
		
		PWSUser user = getUser(req);
		OnlCard card = user.findOnlCard(cardNum);
		Map<String,String> resultMap = null;

		if (typeReq.equals("serviceList")){
			List<OnlLimitCardService> cardsLimitSrv = card.getOnlLimitCardServiceList();
			resultMap = new HashMap<String, String>();
			// Keys are web ids as strings; if two services share an id, the later one overwrites
			// the earlier.
			for (OnlLimitCardService service : cardsLimitSrv){
					resultMap.put(String.valueOf(service.getServiceWebId()), service.getServiceNameWithMes());
			}
		}else if (typeReq.equals("limits")){
			if (req.getParameter("typeLimit") == null) return null;
			String typeLimit = req.getParameter("typeLimit");
			// "countLim" maps to 1, "sumLim" to 2 and "serviceLim" to 3. Any other value keeps 0
			// and still creates a request. `serviceId` stays 0 unless the type is "serviceLim".
			Integer typeLimitId = 0;
			Integer serviceId = 0;

			if (typeLimit.equals("countLim"))
				typeLimitId = 1;
			else if (typeLimit.equals("sumLim"))
				typeLimitId = 2;
			else if (typeLimit.equals("serviceLim")){
				typeLimitId = 3;
				if (req.getParameter("serviceId") == null) return null;
				// A non-numeric id such as "abc" ends the call silently with no response body.
				try{
					serviceId = Integer.parseInt(req.getParameter("serviceId"));					
				} catch (Exception e){
					return null;	
				}
			}
			RequestOnlLimitCard newRequestOnlLimCard = RequestOnlLimitCard.createNewRequest(user, cardNum, typeLimitId, serviceId);

			resultMap = new HashMap<String, String>();
			// When no request is created, the three limit keys are still sent as empty strings, so
			// the client always receives the same keys.
			if (newRequestOnlLimCard == null){
				resultMap.put("dailyLimit","");					
				resultMap.put("weeklyLimit","");
				resultMap.put("monthlyLimit","");	
			}else{				
				resultMap.put("dailyLimit",newRequestOnlLimCard.getOldDailyLimit().toString());					
				resultMap.put("weeklyLimit",newRequestOnlLimCard.getOldWeeklyLimit().toString());
				resultMap.put("monthlyLimit",newRequestOnlLimCard.getOldMonthlyLimit().toString());

				// For count and sum limits `serviceId` is 0. `pursesTotalList` is filled only when
				// a purse with that id exists and its limit is not individual; otherwise it is an
				// empty string.
				OnlLimitCardService onlPurse = card.findOnlPurseById(serviceId);			
				if ((onlPurse != null) && (onlPurse.getIndLimit() == false))
					resultMap.put("pursesTotalList",card.getPursesTotalList());
				else
					resultMap.put("pursesTotalList","");							
			}
		}

		// Jackson writes the map as a flat JSON object such as {"dailyLimit":"100"}.
		ObjectMapper jsonMapper = new ObjectMapper();		
		res.setContentType("application/json;charset=UTF-8");
		res.setCharacterEncoding("UTF-8");		    
		final PrintWriter out = res.getWriter();
		jsonMapper.writeValue(out, resultMap);
		out.flush();		
		return null;
	}	
}
