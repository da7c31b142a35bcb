/*
 * Holds the fields of a coupon-creation request as a Struts form bean and checks them before the
 * action runs. validate acts only for a logged-in principal and only when the request parameter
 * oper equals create; otherwise it returns null, which Struts treats as no errors. It takes the
 * CouponService from the session, or creates it there. It then checks price, nominal, lifetime,
 * recipient and delivery fields against caps read from client properties through PWSUser, and last
 * asks the service about count, sum and balance limits. Several checks first look up whether a
 * property already holds a message, so that messages do not stack.
 */
package com.cyrarex.pws.forms;

import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.blogic.ValidationUtils;
import com.cyrarex.pws.blogic.coupon.CouponService;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Field values arrive as strings from request parameters and are parsed only inside validate,
 * while the Boolean fields are wrapper types that validate unboxes.
 */
public class CreateCouponsForm extends ActionForm{
	private static Log log = LogFactory.getLog(CreateCouponsForm.class);

	private String productId;
	/**
	 * validate forces this to true when only the fixed price is enabled, and a true value in turn
	 * sets typeLimitId to unitType.
	 */
	private Boolean fixPrice;
	/**
	 * Decides which client property caps the nominal and whether the total is multiplied by price:
	 * null or unitType means a per-unit limit, and any other value means the nominal is already a
	 * sum.
	 */
	private String typeLimitId;
	private String nominal;
	private String price;
	/**
	 * Number of coupons to issue, kept as text; it is multiplied by the nominal and also capped
	 * per delivery channel.
	 */
	private String declaredAmount;
	private String lifeTime;
	private String nameHolder;
	private String phoneHolder;
	private String emailHolder;
	private Boolean sendToPhone;
	private Boolean sendToEmail;
	private String securityCode;
	/**
	 * Which price modes are available; validate reads these two flags to decide fixPrice.
	 */
	private Boolean fixPriceEnable;
	private Boolean termPriceEnable;

	private int requestCount;
	private int holderId;
	
	public int getHolderId() {
		return holderId;
	}
	public void setHolderId(int holderId) {
		this.holderId = holderId;
	}
	public int getRequestCount() {
		return requestCount;
	}
	public void setRequestCount(int requestCount) {
		this.requestCount = requestCount;
	}
	public Boolean getFixPriceEnable() {
		return fixPriceEnable;
	}
	public void setFixPriceEnable(Boolean fixPriceEnable) {
		this.fixPriceEnable = fixPriceEnable;
	}
	public Boolean getTermPriceEnable() {
		return termPriceEnable;
	}
	public void setTermPriceEnable(Boolean termPriceEnable) {
		this.termPriceEnable = termPriceEnable;
	}
	public String getSecurityCode() {
		return securityCode;
	}
	public void setSecurityCode(String securityCode) {
		this.securityCode = securityCode;
	}
	public String getProductId() {
		return productId;
	}
	public void setProductId(String productId) {
		this.productId = productId;
	}
	public Boolean getFixPrice() {
		return fixPrice;
	}
	public void setFixPrice(Boolean fixPrice) {
		this.fixPrice = fixPrice;
	}
	public String getTypeLimitId() {
		return typeLimitId;
	}
	public void setTypeLimitId(String typeLimitId) {
		this.typeLimitId = typeLimitId;
	}
	public String getNominal() {
		return nominal;
	}
	public void setNominal(String nominal) {
		this.nominal = nominal;
	}    
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}    
	
	public String getDeclaredAmount() {
		return declaredAmount;
	}
	public void setDeclaredAmount(String declaredAmount) {
		this.declaredAmount = declaredAmount;
	}
	public String getLifeTime() {
		return lifeTime;
	}
	public void setLifeTime(String lifeTime) {
		this.lifeTime = lifeTime;
	}
	public String getNameHolder() {
		return nameHolder;
	}
	public void setNameHolder(String nameHolder) {
		this.nameHolder = nameHolder;
	}
	public String getPhoneHolder() {
		return phoneHolder;
	}
	public void setPhoneHolder(String phoneHolder) {
		this.phoneHolder = phoneHolder;
	}
	public String getEmailHolder() {
		return emailHolder;
	}
	public void setEmailHolder(String emailHolder) {
		this.emailHolder = emailHolder;
	}
	public Boolean getSendToPhone() {
		return sendToPhone;
	}
	public void setSendToPhone(Boolean sendToPhone) {
		this.sendToPhone = sendToPhone;
	}
	public Boolean getSendToEmail() {
		return sendToEmail;
	}
	public void setSendToEmail(Boolean sendToEmail) {
		this.sendToEmail = sendToEmail;
	}
	
	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request){
		// Without a PWSUser principal no validation runs, and Struts goes on with no errors.
		PWSUser user =  (PWSUser) request.getUserPrincipal();
		if(user == null){
			return null;
		}
		log.info(request.getParameterMap());			
		if(request.getParameter("oper")==null || !request.getParameter("oper").equals("create")){
			return null;
		}
		else if (request.getParameter("oper").equals("create")){

			// Collects every message from the checks below, and the catch block adds a generic
			// message for any exception.
			ActionErrors errors = new ActionErrors();
			try{	
				CouponService couponService = (CouponService)request.getSession().getAttribute("couponService");
				// The service is created once and kept in the session.
				if(couponService == null){
					couponService = new CouponService(user);
					request.getSession().setAttribute("couponService", couponService);
				}

				// A fixed price, also one turned on because it is the only price enabled, limits in
				// units of the product.
				if(!this.getTermPriceEnable() && this.getFixPriceEnable())
					this.setFixPrice(true);
				if(this.getFixPrice())
					this.setTypeLimitId("unitType");

				// productId must parse as an int. The client price is rounded to the user's
				// decimal count with HALF_DOWN, so with 2 decimals 10.125 becomes 10.12 and 10.126
				// becomes 10.13.
				BigDecimal price = couponService.getClientPrice(Integer.parseInt(this.getProductId()));
				price = price.setScale(user.getPriceDecimalCount(), RoundingMode.HALF_DOWN);
				log.info("price = " + price);
				
				// compareTo is used rather than equals so that a zero of any scale, such as 0.00,
				// counts as no price set.
				if(this.getFixPrice() && price.compareTo(new BigDecimal(0)) == 0) //Не задана цена
					errors.add("price", new ActionMessage("errorFormsArg0", user.getTransText("Не задана цена. Обратитесь к администратору.")));

				if(!ValidationUtils.validateUnsignedInteger(this.getNominal()))
					errors.add("nominal", new ActionMessage("errorFormsArg0", user.getTransText("Введите номинал талона (целое число)")));
				// errors.get iterates the messages of one property, so the range check runs only
				// when the nominal parsed, and a non-numeric nominal gets one message, not two.
				if(!errors.get("nominal").hasNext()){
					log.info("CreateCouponsForm validate21");
					// This initial value is always replaced: both branches read a client property,
					// and a missing property falls back to 100.
					String maxValueSettings = "1000";
					
					log.info("getTypeLimitId() = " + this.getTypeLimitId());
					// Per-unit limits read VC_MAX_ONE_CPN_VAL and sum limits read
					// VC_MAX_ONE_CPN_SUM; with the property missing, a nominal of 150 fails
					// against the fallback cap of 100.
					if(this.getTypeLimitId() == null || this.getTypeLimitId().equals("unitType"))
						maxValueSettings = user.findClientProperty("VC_MAX_ONE_CPN_VAL");
					else
						maxValueSettings = user.findClientProperty("VC_MAX_ONE_CPN_SUM");
					
					if(maxValueSettings == null)
						maxValueSettings = "100";
					
					if(!ValidationUtils.validateIntegerMinMax(this.getNominal(), 1, Integer.parseInt(maxValueSettings)))
						errors.add("nominal", new ActionMessage("errorFormsArg0", user.getTransText("Максмимальный размер лимита " + maxValueSettings)));
				}
				if(!ValidationUtils.validateUnsignedInteger(this.getLifeTime()))
					errors.add("lifeTime", new ActionMessage("errorFormsArg0", user.getTransText("Введите срок использования талона в днях")));
				if(!errors.get("lifeTime").hasNext()){
				// A RepositoryException here is logged and the default of 45 days stays, because
				// the assignment never took place.
				String maxValueSettings = "45";
					try {
						maxValueSettings = user.findClientProperty("VC_MAX_VALIDITY_DAYS");
					} catch (RepositoryException e) {
						log.error("validate error: " + e.getMessage());
					}
					if(maxValueSettings == null)
						maxValueSettings = "45";
					if(!ValidationUtils.validateIntegerMinMax(this.getLifeTime(), 1, Integer.parseInt(maxValueSettings)))
						errors.add("lifeTime", new ActionMessage("errorFormsArg0", user.getTransText("Максимальный срок использования " + maxValueSettings)));
				}
				log.info("CreateCouponsForm validate4");
				// These defaults cover both missing properties and a RepositoryException; if the
				// SMS lookup throws, the email lookup is skipped and keeps 100.
				String maxEmailSendValue = "100";
				String maxSmsSendValue = "10";
				try {
					maxSmsSendValue = user.findClientProperty("VC_MAX_SMS_SEND_CNT");
					if(maxSmsSendValue == null)
						maxSmsSendValue = "10";
					maxEmailSendValue = user.findClientProperty("VC_MAX_EMAIL_SEND_CNT");
					if(maxEmailSendValue == null)
						maxEmailSendValue = "100";
				} catch (RepositoryException e) {
					log.error("validate error: " + e.getMessage());
				}
				
				if(!ValidationUtils.validateUnsignedInteger(this.getDeclaredAmount()))
					errors.add("declaredAmount", new ActionMessage("errorFormsArg0", user.getTransText("Введите количество талонов (целое число)")));
				if(this.getNameHolder() == null || this.getNameHolder().isEmpty())
					errors.add("nameHolder", new ActionMessage("errorFormsArg0", user.getTransText("Введите имя получателя")));
				log.info("CreateCouponsForm validate5");
				// The length check runs only when a name was given, so nameHolder holds at most
				// one message.
				if(!errors.get("nameHolder").hasNext() && this.getNameHolder().length() > 100)
					errors.add("nameHolder", new ActionMessage("errorFormsArg0", user.getTransText("Максимальная длина имени получателя 100 символов")));

				log.info("val getSendToEmail() = " + this.getSendToEmail());
				log.info("val getSendToPhone() = " + this.getSendToPhone());
				
				// Each chosen channel checks its own address and then the coupon count against
				// that channel's cap, and the count message is put on the address field. With the
				// default caps, 20 coupons pass for email (100) but fail for phone (10); when both
				// channels are chosen, both caps apply.
				if(this.getSendToEmail()){
					if(!ValidationUtils.validateEmail(this.getEmailHolder()))
						errors.add("emailHolder", new ActionMessage("errorFormsArg0", user.getTransText("Введите адрес электронной почты")));
					if(!errors.get("emailHolder").hasNext() && !ValidationUtils.validateIntegerMinMax(this.getDeclaredAmount(), 1, Integer.parseInt(maxEmailSendValue)))
						errors.add("emailHolder", new ActionMessage("errorFormsArg0", user.getTransText("Максимальное количество талонов при отправке на почту " + maxEmailSendValue)));
				}
				
				if(this.getSendToPhone()){
					if(!ValidationUtils.validatePhone(this.getPhoneHolder()))
						errors.add("phoneHolder", new ActionMessage("errorFormsArg0", user.getTransText("Введите номер мобильного телефона (например: +73332224444, +380333444777)")));
					if(!errors.get("phoneHolder").hasNext() && !ValidationUtils.validateIntegerMinMax(this.getDeclaredAmount(), 1, Integer.parseInt(maxSmsSendValue)))
						errors.add("phoneHolder", new ActionMessage("errorFormsArg0", user.getTransText("Максимальное количество талонов при отправке на телефон " + maxSmsSendValue)));
				}
				
				// With no channel chosen, the same message goes on both address fields so each
				// input shows it.
				if(!this.getSendToEmail() && !this.getSendToPhone()){
					errors.add("emailHolder", new ActionMessage("errorFormsArg0", user.getTransText("Выберите способ доставки")));
					errors.add("phoneHolder", new ActionMessage("errorFormsArg0", user.getTransText("Выберите способ доставки")));
				}

				// This block runs whenever nominal and count parse, even if other fields have
				// errors.
				if(ValidationUtils.validateUnsignedInteger(this.getNominal()) && ValidationUtils.validateUnsignedInteger(this.getDeclaredAmount())){
					// A result above zero counts as an exceeded limit; the codes 1, 2 and 3 map to
					// the daily, weekly and monthly messages, and any other positive code adds
					// nothing.
					int overCnt = couponService.checkCountLimits(Long.parseLong(this.getDeclaredAmount()));
					if(overCnt>0){
						switch(overCnt){
						case 1: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен суточный лимит на количество выпущенных талонов"))); break;
						case 2: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен недельный лимит на количество выпущенных талонов"))); break;
						case 3: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен месячный лимит на количество выпущенных талонов"))); break;
						}	
					}
					// Sum and balance checks run only if the count check added no message.
					if(!errors.get("result").hasNext()){
						long sum;
						long nominal = Long.parseLong(this.getNominal());
						long declaredAmount = Long.parseLong(this.getDeclaredAmount());
						// Total in coupon units: a nominal of 50 with 4 coupons gives 200.
						sum = (nominal * declaredAmount);
						
						BigDecimal dSum;
						// Per-unit coupons are turned into money by the rounded price, so 200
						// units at 1.50 give 300.00, while sum-type coupons use 200 as the amount.
						if(this.getTypeLimitId() == null || this.getTypeLimitId().equals("unitType"))
							dSum = price.multiply(new BigDecimal(sum));
						else
							dSum = new BigDecimal(sum);

						overCnt = couponService.checkSumLimits(dSum);
						// No guard above zero here: codes other than 1 to 3, zero included, add no
						// message.
						switch(overCnt){
						case 1: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен суточный лимит на сумму выпущенных талонов"))); break;
						case 2: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен недельный лимит на сумму выпущенных талонов"))); break;
						case 3: errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Превышен месячный лимит на сумму выпущенных талонов"))); break;
						}
						
						if(!errors.get("result").hasNext()){
							// The balance check comes last, after both limit checks pass, and a
							// true result adds the insufficient-funds message.
							if(couponService.checkOverAccSizeForVC(dSum))
								errors.add("result", new ActionMessage("errorFormsArg0", user.getTransText("Недостаточно средств на счете")));
						}
					}
				}
			}
			catch(Exception e){
				// Parse failures and repository errors not caught above end here; the exception is
				// logged with its stack, and field messages already added stay alongside the
				// generic one.
				log.error("validate error: " + e.getMessage(), e);
				errors.add("validate error", new ActionMessage("errorFormsArg0", user.getTransText("Ошибка при создании заявки. Заявка не создана.")));
			}
			// An empty collection lets Struts go on to the action, while any message sends the
			// request back to the input page.
			return errors;
		}
		else
			return null;
	}


    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
        // securityCode, productId, typeLimitId, the two enable flags and the int fields are not
        // touched here, so they keep whatever value the bean held.
        super.reset(mapping, request);
        	this.setNominal("");
    		// Checkbox flags are set to false because an unchecked box sends no parameter, and a
    		// true left from an earlier request would otherwise persist.
    		this.setFixPrice(false);
	    	this.setSendToEmail(false);
	    	this.setSendToPhone(false);
	    	this.setDeclaredAmount("");
	    	this.setLifeTime("");
	    	this.setNameHolder("");
	    	this.setPhoneHolder("");
	    	this.setEmailHolder("");
	    	this.setPrice("");
    }

}
