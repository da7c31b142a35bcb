<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<c:set var="user" value="${sessionScope.userPrinipal}"/>
<html>
<head><title>PWS: отчет по транзакциям</title></head>
<body>
<p><a href="home.do">На главную</a></p>
<h2>Отчет по транзакциям: параметры</h2>
<html:errors/>
<html:form action="/report" method="post">
    <table>
        <tr><td>Период</td>
            <td>с <html:text property="bdate" size="20"/> по <html:text property="edate" size="20"/>
                (${user.hideTime ? 'дд.мм.гггг' : 'дд.мм.гггг чч:мм:сс'})</td></tr>
        <tr><td>Карта</td>
            <td><c:choose>
                <c:when test="${requestScope.cards != null}">
                    <html:select property="cardId">
                        <html:option value="">все</html:option>
                        <c:forEach var="card" items="${cards}">
                            <html:option value="${card.id}"><c:out value="${card.id} ${card.cardholderName}"/></html:option>
                        </c:forEach>
                    </html:select>
                </c:when>
                <c:otherwise>
                    <html:text property="cardsForFilter" size="60"/> номера через запятую, пусто: все
                    (выбраны: <c:out value="${reportTransactionsForm.cardFilterCaption}"/>)
                </c:otherwise>
            </c:choose></td></tr>
        <tr><td>Услуга</td>
            <td><html:select property="serviceId">
                <html:option value="">все</html:option>
                <c:forEach var="srv" items="${services}">
                    <html:option value="${srv.id}"><c:out value="${srv.name}"/></html:option>
                </c:forEach>
            </html:select></td></tr>
        <c:if test="${!user.lnr}">
        <tr><td>Типы транзакций</td>
            <td><html:select property="transactionTypeIds" multiple="true" size="3">
                <c:forEach var="type" items="${transactionTypes}">
                    <html:option value="${type.id}"><c:out value="${type.name}"/></html:option>
                </c:forEach>
            </html:select> (ничего не выбрано: все)</td></tr>
        </c:if>
        <tr><td>Отчет</td>
            <td><label><html:radio property="extendedReport" value="false"/> простой</label>
                <label><html:radio property="extendedReport" value="true"/> расширенный:</label></td></tr>
        <tr><td>Порядок</td>
            <td><html:select property="orderReport">
                <html:option value="1">по дате</html:option>
                <html:option value="2">по карте</html:option>
                <html:option value="3">по услуге</html:option>
                <html:option value="4">по АЗС</html:option>
                <html:option value="5">по типу транзакции</html:option>
            </html:select></td></tr>
        <tr><td>Показать</td>
            <td><label><html:checkbox property="showTransactions"/> транзакции</label>
                <label><html:checkbox property="showSum"/> суммы по услугам</label>
                <label><html:checkbox property="showCardTotal"/> итоги по картам</label>
                <label><html:checkbox property="showCardHolder"/> держателя</label>
                <label><html:checkbox property="showIBSTransactions"/> операции через интернет</label>
                <label><html:checkbox property="colorOverPetrolTank"/> заправки сверх бака</label>
                <label><html:checkbox property="showRfidInfo"/> RFID-метку</label></td></tr>
        <tr><td>Формат выгрузки</td>
            <td><html:select property="exportOptionID"><html:optionsCollection property="exportOptions"/></html:select></td></tr>
    </table>
    <p><input type="submit" value="Сформировать"/>
        <button type="submit" name="createRep" value="1">Выгрузить в файл</button></p>
</html:form>
</body>
</html>
