<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<c:set var="user" value="${sessionScope.userPrinipal}"/>
<html>
<head><title>PWS: зачисление и списание</title></head>
<body>
<p><a href="home.do">На главную</a></p>
<h2>Заявки на зачисление и списание</h2>
<html:messages id="err"><p class="error"><c:out value="${err}"/></p></html:messages>
<html:messages id="msg" message="true"><p class="message"><c:out value="${msg}"/></p></html:messages>
<html:form action="/createDR" method="post">
    <input type="hidden" name="submit" value="1"/>
    <%-- isCurr follows the chosen purse: 1 money, 0 goods --%>
    <html:hidden property="isCurr" styleId="isCurr"/>
    <p>Карта:
        <html:select property="cardId" onchange="location = 'createDRPage.do?cardId=' + this.value">
            <html:option value="">-</html:option>
            <c:forEach var="card" items="${cards}">
                <html:option value="${card.id}"><c:out value="${card.id} ${card.cardholderName}"/></html:option>
            </c:forEach>
        </html:select></p>
    <p>Кошелек:
        <select name="serviceId" onchange="document.getElementById('isCurr').value = this.options[this.selectedIndex].getAttribute('data-curr')">
            <option value="-1000" data-curr="">-</option>
            <c:forEach var="purse" items="${purses}">
                <c:if test="${purse.schemaType == 1}">
                    <option value="${purse.id}" data-curr="${purse.currency ? 1 : 0}" ${purse.id == createDRForm.map.serviceId ? 'selected' : ''}><c:out value="${purse.serviceName}"/></option>
                </c:if>
            </c:forEach>
        </select></p>
    <p>Операция:
        <label><html:radio property="changeType" value="1"/> зачисление</label>
        <label><html:radio property="changeType" value="2"/> списание</label></p>
    <p>Значение: <html:text property="valueDR" size="15"/></p>
    <p><label><html:checkbox property="sendOC"/> Отправить сразу</label></p>
    <p><input type="submit" value="Создать заявку"/></p>
</html:form>
<table border="1">
    <tr><th>Карта</th><th>Операция</th><th>Кошелек</th><th>Значение</th><th>Состояние</th><th></th></tr>
    <c:forEach var="dr" items="${drList}">
        <tr>
            <td><c:out value="${dr.cardNum}"/></td>
            <td>${dr.typeOper == 1 ? 'зачисление' : 'списание'}</td>
            <td><c:out value="${dr.serviceName}"/></td>
            <td><fmt:formatNumber value="${dr.amount}" pattern="${dr.isCurrency ? user.costNumberPattern : user.amountNumberPattern}"/></td>
            <td>${dr.sendStatus == 0 ? 'не отправлена' : 'отправлена'}</td>
            <td><c:if test="${dr.sendStatus == 0}"><a href="createDRPage.do?delID=${dr.id}&amp;delType=${dr.typeOper}">удалить</a></c:if></td>
        </tr>
    </c:forEach>
</table>
<h3>Итого по кошелькам</h3>
<table border="1">
    <tr><th>Кошелек</th><th>Операция</th><th>Не отправлено</th><th>Отправлено</th></tr>
    <c:forEach var="total" items="${drTotals}">
        <c:set var="pattern" value="${total.currency ? user.costNumberPattern : user.amountNumberPattern}"/>
        <tr>
            <td><c:out value="${total.serviceName}"/></td>
            <td>${total.changeType == '1' ? 'зачисление' : 'списание'}</td>
            <td class="total"><fmt:formatNumber value="${total.totalNotSendAmount}" pattern="${pattern}"/></td>
            <td class="total"><fmt:formatNumber value="${total.totalSendAmount}" pattern="${pattern}"/></td>
        </tr>
    </c:forEach>
</table>
<form action="createDR.do" method="post">
    <input type="hidden" name="sendAll" value="1"/>
    <input type="submit" value="Отправить все"/>
</form>
</body>
</html>
