<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<html>
<head><title>PWS: блокировка карт</title></head>
<body>
<p><a href="home.do">На главную</a></p>
<h2>Заявки на блокировку утерянных карт</h2>
<html:errors/>
<html:messages id="msg" message="true"><p class="message"><c:out value="${msg}"/></p></html:messages>
<html:form action="/blockCard" method="post">
    <input type="hidden" name="submit" value="1"/>
    <p>Карта:
        <html:select property="cardId">
            <html:option value="">-</html:option>
            <c:forEach var="card" items="${cards}">
                <html:option value="${card.id}"><c:out value="${card.id} ${card.cardholderName}"/></html:option>
            </c:forEach>
        </html:select></p>
    <p>Комментарий: <html:text property="blockComment" size="40"/></p>
    <p><label><html:checkbox property="sendOC"/> Отправить сразу</label></p>
    <p><input type="submit" value="Создать заявку"/></p>
</html:form>
<table border="1">
    <tr><th>Карта</th><th>Создана</th><th>Комментарий</th><th>Состояние</th><th></th></tr>
    <c:forEach var="req" items="${sessionScope.blockCardList}">
        <tr>
            <td><c:out value="${req.cardNum}"/></td>
            <td><fmt:formatDate value="${req.created}" pattern="dd.MM.yyyy HH:mm"/></td>
            <td><c:out value="${req.comment}"/></td>
            <td>${req.sendStatus == 0 ? 'не отправлена' : 'отправлена'}</td>
            <td><c:if test="${req.sendStatus == 0}"><a href="blockCardPage.do?delID=${req.id}">удалить</a></c:if></td>
        </tr>
    </c:forEach>
</table>
<form action="blockCard.do" method="post">
    <input type="hidden" name="sendAll" value="1"/>
    <input type="submit" value="Отправить все"/>
</form>
</body>
</html>
