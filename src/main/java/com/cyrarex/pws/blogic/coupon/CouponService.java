/*
 * Serves one logged-in user's coupon operations by delegating to a chain of mappers and passing
 * that user's login and client ids into their calls. The constructor builds the mappers in
 * dependency order so that each receives the mapper it is given at construction. One current order
 * is cached per service instance: findCurrentOrder loads it or has newOrder create it.
 * addRequestToOrder and deleteRequestForCreate keep that order's in-memory request list in step
 * with their database writes, and findUnconfirmedRequest returns the list. Blocking and resending
 * first look the coupon or group up by id, then hand it to the matching mapper with the user's
 * ids.
 */
package com.cyrarex.pws.blogic.coupon;

import com.cyrarex.pws.NoDataFoundException;
import com.cyrarex.pws.PWSUser;
import com.cyrarex.pws.mappers.CouponMapper;
import com.cyrarex.pws.mappers.GroupCouponsMapper;
import com.cyrarex.pws.mappers.HolderCouponsMapper;
import com.cyrarex.pws.mappers.OrderMapper;
import com.cyrarex.pws.mappers.ProductMapper;
import com.cyrarex.pws.mappers.RequestForCreationMapper;
import com.cyrarex.pws.mappers.SecurityCodeMapper;
import com.utils.common5.dbms.RepositoryException;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CouponService {
	private static Log log = LogFactory.getLog(CouponService.class);

	private PWSUser user;
	/**
	 * Cached current order, null until findCurrentOrder or newOrder runs. sendOrder reads it as it
	 * stands.
	 */
	private Order order;

	private GroupCouponsMapper groupCouponsMapper;
	private CouponMapper couponsMapper;
	private OrderMapper orderMapper;
	private SecurityCodeMapper securityCodeMapper;
	private HolderCouponsMapper holderCouponsMapper;
	/**
	 * Initialized at declaration, which runs before the constructor body, so it already exists
	 * when the constructor hands it to the group coupons mapper.
	 */
	private ProductMapper productMapper = new ProductMapper();
	private RequestForCreationMapper requestForCreationMapper;

	/**
	 * Loads the user's current order once per instance, and if the database has none, newOrder
	 * inserts a fresh one, so the result is non-null unless a mapper call throws. Later calls
	 * return the cached object without querying again.
	 */
	private Order findCurrentOrder() throws RepositoryException {
		if (order == null) {
			order = orderMapper.findCurrent(user.getId());
		}
		if (order == null) {
			newOrder();
		}
		return order;
	}

	public CouponService(PWSUser user) {

		// Each mapper here receives one built before it, so reordering these lines would pass null
		// references into the constructors.
		groupCouponsMapper = new GroupCouponsMapper(productMapper);
		couponsMapper = new CouponMapper(groupCouponsMapper);
		requestForCreationMapper = new RequestForCreationMapper(
				groupCouponsMapper);
		orderMapper = new OrderMapper(requestForCreationMapper);
		securityCodeMapper = new SecurityCodeMapper();
		holderCouponsMapper = new HolderCouponsMapper();

		this.user = user;
	}

	public List<Coupon> findCouponsByState(Set filterStates, String loginId)
			throws RepositoryException, CloneNotSupportedException {
		List<Coupon> couponList = couponsMapper.findByState(filterStates,
				loginId);
		return couponList;
	}

	public List<Coupon> findAllCoupons(String loginId)
			throws RepositoryException {
		List<Coupon> couponList = couponsMapper.findAll(loginId);
		return couponList;
	}

	public List<Coupon> findByGroupCoupons(String groupCouponsId, String loginId)
			throws RepositoryException {
		List<Coupon> couponList = couponsMapper.findByGroupCoupons(
				groupCouponsId, loginId);
		return couponList;
	}

	public List<RequestForCreation> findRequestForCreation()
			throws RepositoryException {
		List<RequestForCreation> requestForCreationList = requestForCreationMapper
				.findByLogin(Integer.valueOf(user.getId()));
		return requestForCreationList;
	}

	public RequestForCreation findRequestForCreationById(Integer id)
			throws RepositoryException {
		RequestForCreation requestForCreation = requestForCreationMapper
				.findById(id);
		return requestForCreation;
	}

	public List<RequestForCreation> findUnconfirmedRequest()
			throws RepositoryException {
		// Goes through findCurrentOrder, so calling this when the user has no current order
		// inserts an empty one and returns its request list.
		Order order = findCurrentOrder();
		return order.getRequestForCreationList();
	}

	public void sendOrder(SecurityCode securityCode) {
		// Sends the cached order without loading it. A method that goes through findCurrentOrder,
		// or newOrder, must run first, otherwise the mapper receives null.
		orderMapper.send(order, securityCode);
	}

	public void newOrder() throws RepositoryException {
		// Queries the database again before inserting, so an existing current order is reused and
		// replaces the cached field. Only when none exists is a new, not-yet-ordered order for
		// this login and client inserted.
		order = orderMapper.findCurrent(user.getId());
		if (order != null) {
			return;
		}
		order = new Order();
		order.setLoginId(Integer.valueOf(user.getId()));
		order.setClientWebId(Integer.valueOf(user.getClientId()));
		order.setOrdered(false);
		orderMapper.insert(order);
	}

	public SecurityCode reserveSecurityCodeNumber(Integer clientWebId)
			throws RepositoryException {
		int codeNumber = securityCodeMapper.reserveSecurityCodeNumber(
				clientWebId);
		SecurityCode securityCode = new SecurityCode(codeNumber);
		return securityCode;
	}

	public boolean checkFreeSecurityCodeNumber(String clientWebId)
			throws RepositoryException {
		boolean bFree = securityCodeMapper.checkFreeSecurityCodeNumber(
				Integer.valueOf(clientWebId));
		return bFree;
	}

	/**
	 * blocks coupon (a pin)
	 *
	 * @param couponId id of the coupon to block
	 */
	public void blockCoupon(String couponId) throws RepositoryException {
		log.info("couponId = " + couponId);
		Coupon coupon = couponsMapper.findById(couponId);
		// State 1 is set on the loaded object before it goes to the mapper along with the user's
		// client and login ids.
		coupon.setStateId(1);
		log.info("coupon = " + coupon);
		couponsMapper.block(user.getClientId(), user.getId(), coupon);
	}

	/**
	 * blocks group coupons
	 *
	 * @param groupId id of the group to block
	 */
	public void blockGroupCoupons(String groupId) throws RepositoryException,
		NoDataFoundException {
		log.info("groupId = " + groupId);
		// 1. find group coupons which must be blocked
		GroupCoupons groupCoupons = groupCouponsMapper.findById(groupId);
		log.info("groupCoupons = " + groupCoupons);

		// 2. block fetched group coupons
		groupCouponsMapper.block(user.getClientId(), user.getId(),
				groupCoupons);

		// 3. find all in-work coupons of the user
		Set filterStates = new HashSet();
		filterStates.add("InWork");
		List<Coupon> couponList = couponsMapper.findByState(filterStates,
				user.getId());

		// 4. change coupon state for all blocked coupons
		for (Coupon coupon : couponList) {
			// Each coupon returned by the in-work query gets state code 1, which
			// Coupon.getStateName labels as blocked.
			coupon.setStateId(1);
		}
	}

	public void resendsCoupon(String couponId,
			SecurityCode securityCode) throws RepositoryException {
		log.info("couponId = " + couponId);
		Coupon coupon = couponsMapper.findById(couponId);
		log.info("coupon = " + coupon);
		couponsMapper.resends(user.getClientId(), user.getId(),
				coupon, securityCode);
	}

	/**
	 * resends the coupons of a group
	 *
	 * @param groupId id of the group
	 * @param securityCode security code to resend with
	 */
	public void resendsGroupCoupons(String groupId,
			SecurityCode securityCode) throws RepositoryException {
		log.info("groupId = " + groupId);
		GroupCoupons groupCoupons = groupCouponsMapper.findById(groupId);
		log.info("groupCoupons = " + groupCoupons);
		groupCouponsMapper.resends(user.getClientId(), user.getId(),
				groupCoupons, securityCode);
	}

	public List<HolderCoupons> findHolderCouponsByName(String substrName)
			throws RepositoryException {
		List<HolderCoupons> holderCouponsList = holderCouponsMapper
				.findByName(user.getId(), substrName);
		return holderCouponsList;
	}

	public HolderCoupons findHolderCouponsById(Integer holderId)
			throws RepositoryException {
		HolderCoupons holderCoupons = holderCouponsMapper.findById(holderId);
		return holderCoupons;
	}

	public int findIdHolderCoupons(String substrName,
			String phoneHolder, String emailHolder) throws RepositoryException {
		int holderId = holderCouponsMapper.findIdHolderByName(user.getId(),
				substrName, phoneHolder, emailHolder);
		return holderId;
	}

	public void saveHolderCoupons(HolderCoupons holderCoupons)
			throws RepositoryException {
		// An id of -1 marks a holder not yet stored and leads to an insert, and any other id
		// updates the existing record. The id must be non-null here.
		if (holderCoupons.getId().intValue() == -1) {
			holderCouponsMapper.insert(holderCoupons);
		} else {
			holderCouponsMapper.update(holderCoupons);
		}
	}

	public void updateHolderCoupons(HolderCoupons holderCoupons)
			throws RepositoryException {
		holderCouponsMapper.update(holderCoupons);
	}

	public Product findProductById(Integer productId)
			throws RepositoryException {
		Product product = productMapper.findById(productId);
		return product;
	}

	public List<Product> findProductByClientId()
			throws RepositoryException {
		List<Product> productList = productMapper
				.findByClientId(user.getClientId());
		return productList;
	}

	public BigDecimal getClientPrice(Product product)
			throws RepositoryException {
		BigDecimal oPrice = productMapper.getClientPrice(product,
				user.getClientId());
		return oPrice;
	}

	/**
	 * Builds a Product carrying only the id, so the same mapper price lookup works when just the
	 * service id is known.
	 */
	public BigDecimal getClientPrice(int serviceId)
			throws RepositoryException {
		Product product = new Product();
		product.setId(serviceId);
		BigDecimal oPrice = productMapper.getClientPrice(product,
				user.getClientId());
		return oPrice;
	}

	public int checkSumLimits(BigDecimal currentSum)
			throws RepositoryException {
		// Limit checks pass the user's onlClientId, while the price and product lookups pass
		// getClientId. The int result comes straight from the mapper.
		int exceededLimit = couponsMapper.checkSumLimits(user.getOnlClientId(), currentSum);
		return exceededLimit;
	}

	public int checkCountLimits(
			long currentCnt) throws RepositoryException {
		int exceededLimit = couponsMapper.checkCountLimits(user.getOnlClientId(), currentCnt);
		return exceededLimit;
	}

	public boolean checkOverAccSizeForVC(BigDecimal currentSum)
			throws RepositoryException {
		boolean overAccSize = couponsMapper.checkOverAccSizeForVC(
				Integer.valueOf(user.getClientId()), currentSum);
		return overAccSize;
	}

	private Integer insertRequestForCreate(
			RequestForCreation requestForCreation) throws RepositoryException {
		// Returns the id the mapper gives back. addRequestToOrder ignores it.
		Integer id = requestForCreationMapper.insert(requestForCreation);
		return id;
	}

	public void addRequestToOrder(GroupCoupons groupCoupons)
			throws RepositoryException {
		// The request is tied to the current order's client, login and order ids. After the insert
		// it is also added to the cached order, so findUnconfirmedRequest sees it without a
		// reload.
		Order order = findCurrentOrder();
		log.info(order.toString());
		RequestForCreation requestForCreation = new RequestForCreation(
				groupCoupons, order.getClientWebId(), order.getLoginId(),
				order.getId());
		insertRequestForCreate(requestForCreation);
		order.addRequest(requestForCreation);
	}

	/**
	 * deletes a request for coupons creation from the database
	 *
	 * @param requestForCreation -
	 *            an object from the request set to be deleted
	 */
	public void deleteRequestForCreate(RequestForCreation requestForCreation)
			throws RepositoryException {
		// Loading the order first makes sure the cached order exists, so its in-memory request
		// list can be updated right after the database delete.
		Order order = findCurrentOrder();
		requestForCreationMapper.delete(requestForCreation);
		order.removeRequest(requestForCreation);
	}

	public GroupCoupons findGroupCouponsById(String groupId) throws RepositoryException {
		GroupCoupons groupCoupons = groupCouponsMapper.findById(groupId);
		return groupCoupons;
	}

}
