<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>PWS: заявка на купоны</title></head>
<body>
<p><a href="home.do">На главную</a> | <a href="requestsCoupons.do">Заявки на купоны</a></p>
<h2>Заявка на создание купонов</h2>
<html:errors property="result"/> <html:errors property="price"/> <html:errors property="validate error"/>
<html:messages id="msg" message="true"><p class="message"><c:out value="${msg}"/></p></html:messages>
<html:form action="/createCoupons" method="post">
    <input type="hidden" name="oper" value="create"/>
    <input type="hidden" name="fixPriceEnable" value="true"/>
    <input type="hidden" name="termPriceEnable" value="true"/>
    <p><html:select property="productId">
            <c:forEach var="product" items="${products}">
                <html:option value="${product.id}"><c:out value="${product.name}"/></html:option>
            </c:forEach>
        </html:select>
        <html:select property="typeLimitId">
            <html:option value="unitType">в единицах товара</html:option>
            <html:option value="sumType">на сумму</html:option>
        </html:select>
        <label><html:checkbox property="fixPrice"/> по фиксированной цене</label></p>
    <p>Номинал: <html:text property="nominal"/> <html:errors property="nominal"/></p>
    <p>Количество: <html:text property="declaredAmount"/> <html:errors property="declaredAmount"/></p>
    <p>Срок, дней: <html:text property="lifeTime"/> <html:errors property="lifeTime"/></p>
    <p>Получатель: <html:text property="nameHolder"/> <html:errors property="nameHolder"/></p>
    <p><label><html:checkbox property="sendToEmail"/> на почту</label> <html:text property="emailHolder"/>
        <html:errors property="emailHolder"/></p>
    <p><label><html:checkbox property="sendToPhone"/> на телефон</label> <html:text property="phoneHolder"/>
        <html:errors property="phoneHolder"/></p>
    <p><input type="submit" value="Добавить в заказ"/></p>
</html:form>
<table border="1">
    <tr><th>Товар</th><th>Номинал</th><th>Количество</th><th>Цена</th><th>Получатель</th><th></th></tr>
    <c:forEach var="rfc" items="${unconfirmedList}">
        <tr>
            <td><c:out value="${rfc.groupCoupons.product.name}"/></td>
            <td>${rfc.groupCoupons.nominal}${rfc.groupCoupons.typeLimitId == 'unitType' ? '' : ' руб.'}</td>
            <td>${rfc.groupCoupons.couponCount}</td>
            <td>${rfc.groupCoupons.price}</td>
            <td><c:out value="${rfc.groupCoupons.holder.name}"/></td>
            <td><a href="createCouponsPage.do?oper=delete&amp;delID=${rfc.id}">удалить</a></td>
        </tr>
    </c:forEach>
</table>
<form action="createCoupons.do" method="post">
    <input type="hidden" name="oper" value="send"/>
    <input type="submit" value="Отправить заказ"/>
</form>
</body>
</html>
