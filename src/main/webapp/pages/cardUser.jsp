<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<c:set var="user" value="${sessionScope.userPrinipal}"/>
<html>
<head><title>PWS: карты</title></head>
<body>
<p><a href="home.do">На главную</a></p>
<h2>Карты</h2>
<p><c:forEach var="stat" items="${cardUserForm.cardstats}">
    <c:out value="${stat.stateName}"/>: ${stat.cardCount}&nbsp;&nbsp;
</c:forEach></p>
<html:form action="/cardUser" method="post">
    <table>
        <tr><td>Номер карты</td>
            <td><html:select property="cardFilterID"><html:option value="0">-</html:option><html:optionsCollection property="cardFilterList"/></html:select>
                <html:text property="cardFilter" size="20"/></td></tr>
        <tr><td>Держатель</td>
            <td><html:select property="holderFilterID"><html:option value="0">-</html:option><html:optionsCollection property="holderFilterList"/></html:select>
                <html:text property="holderFilter" size="20"/> (без текста: карты без держателя)</td></tr>
        <tr><td>Услуга</td>
            <td><html:select property="serviceFilterID"><html:option value="0">-</html:option><html:optionsCollection property="serviceFilterList"/></html:select>
                коды через запятую: <html:text property="srvList" size="10"/></td></tr>
        <tr><td>Остаток</td>
            <td><html:select property="balanceFilterID"><html:option value="0">-</html:option><html:optionsCollection property="balanceFilterList"/></html:select>
                <html:text property="balanceFilter" size="10"/></td></tr>
        <tr><td>Лимит</td>
            <td><html:select property="limitFilterID"><html:option value="0">-</html:option><html:optionsCollection property="limitFilterList"/></html:select>
                <html:text property="limitFilter" size="10"/></td></tr>
        <tr><td>Состояние</td>
            <td><html:select property="stateFilterID"><html:option value="0">-</html:option><html:optionsCollection property="stateFilterList"/></html:select></td></tr>
        <tr><td>Карт на странице</td>
            <td><html:select property="numRows"><html:option value="3">3</html:option><html:option value="10">10</html:option><html:option value="20">20</html:option><html:option value="50">50</html:option></html:select></td></tr>
    </table>
    <p><input type="submit" value="Показать"/></p>
</html:form>
<display:table name="${cardUserForm.cardsListForPage}" id="cardRow" requestURI="cardUser.do"
               pagesize="${cardUserForm.numRows}" partialList="true" size="${fn:length(user.filteredCards)}">
    <display:column property="cardNumber" title="Карта"/>
    <display:column property="cardholderName" title="Держатель"/>
    <display:column property="cardstateName" title="Состояние"/>
    <display:column title="Кошельки: остаток (лимит)">
        <c:forEach var="purse" items="${cardRow.purses}">
            <c:set var="pattern" value="${purse.currency ? user.costNumberPattern : user.amountNumberPattern}"/>
            <c:out value="${purse.serviceName}"/>: <fmt:formatNumber value="${purse.balance}" pattern="${pattern}"/>
            <c:if test="${purse.quota > 0}">(<fmt:formatNumber value="${purse.quota}" pattern="${pattern}"/>)</c:if>
            <c:out value="${purse.unit}"/><br/>
        </c:forEach>
    </display:column>
</display:table>
</body>
</html>
