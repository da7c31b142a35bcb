<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>PWS</title></head>
<body>
<h2><c:out value="${sessionScope.userPrinipal.name}"/></h2>
<ul>
    <li><a href="cardUser.do">Карты</a></li>
    <li><a href="selectCard.do?filterType=0">Выбор карты</a>
        (<a href="selectCard.do?filterType=1">с электронным кошельком</a>,
        <a href="selectCard.do?filterType=2">онлайн-карты</a>)</li>
    <li><form action="onlCardLimits.do" method="get">Онлайн-лимиты карты <input name="cardnum" size="20"/> <input type="submit" value="Показать"/></form></li>
    <li><a href="reportParams.do">Отчет по транзакциям</a></li>
    <li><a href="blockCardPage.do">Блокировка утерянных карт</a></li>
    <li><a href="createDRPage.do">Заявки на зачисление и списание</a></li>
    <li><a href="requestsCoupons.do">Заявки на купоны</a></li>
    <li><a href="createCouponsPage.do">Создать заявку на купоны</a></li>
    <li><a href="feedbackPage.do">Обратная связь</a></li>
</ul>
</body>
</html>
