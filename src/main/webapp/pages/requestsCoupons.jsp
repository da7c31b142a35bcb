<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<html>
<head><title>PWS: заявки на купоны</title></head>
<body>
<p><a href="home.do">На главную</a> | <a href="createCouponsPage.do">Создать заявку на купоны</a></p>
<h2>Заявки на создание купонов</h2>
<display:table name="${sessionScope.requestForCreationList}" uid="rfc" pagesize="${numRows}" requestURI="requestsCoupons.do">
    <display:column title="№" property="id"/>
    <display:column title="Создана"><fmt:formatDate value="${rfc.dateCreate}" pattern="dd.MM.yyyy"/></display:column>
    <display:column title="Товар"><c:out value="${rfc.groupCoupons.product.name}"/></display:column>
    <display:column title="Номинал">${rfc.groupCoupons.nominal}${rfc.groupCoupons.typeLimitId == 'unitType' ? '' : ' руб.'}</display:column>
    <display:column title="Количество">${rfc.groupCoupons.couponCount}</display:column>
    <display:column title="Получатель"><c:out value="${rfc.groupCoupons.holder.name}"/></display:column>
    <display:column title="Состояние" property="stateName"/>
</display:table>
</body>
</html>
