<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" buffer="32kb" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<%-- The report; with displaytag's export parameter d-8048523-e (the createReportTransactions*
     forwards) the table "transactions" answers the whole list, unpaged, as a file instead, so
     nothing may be flushed before it. --%>
<c:set var="user" value="${sessionScope.userPrinipal}"/>
<c:set var="form" value="${sessionScope.reportTransactionsForm}"/>
<c:set var="cp" value="${user.costNumberPattern}"/>
<c:set var="ap" value="${user.amountNumberPattern}"/>
<c:set var="pageSize" value="${empty param['d-8048523-e'] ? form.numRows : 0}"/>
<html>
<head><title>PWS: отчет по транзакциям</title></head>
<body>
<p><a href="home.do">На главную</a> | <a href="reportParams.do">Параметры отчета</a></p>
<h2>Отчет по транзакциям</h2>
<p>Период: <fmt:formatDate value="${sessionScope.bdate}" pattern="dd.MM.yyyy HH:mm:ss"/> -
    <fmt:formatDate value="${sessionScope.edate}" pattern="dd.MM.yyyy HH:mm:ss"/>;
    транзакций: ${form.transactionsCount}</p>
<p>Выгрузить: <a href="report.do?createRep=1&amp;exportOptionID=0&amp;numRows=${form.numRows}">PDF</a>
    | <a href="report.do?createRep=1&amp;exportOptionID=1&amp;numRows=${form.numRows}">XLS</a>
    | <a href="report.do?createRep=1&amp;exportOptionID=2&amp;numRows=${form.numRows}">RTF</a>;
    строк на странице: <a href="report.do?numRows=10">10</a> <a href="report.do?numRows=20">20</a>
    <a href="report.do?numRows=50">50</a></p>
<c:if test="${sessionScope.showTransactions}">
<display:table uid="transactions" name="${form.transactions}" pagesize="${pageSize}" export="true"
               requestURI="report.do?numRows=${form.numRows}" excludedParams="*"
               decorator="com.cyrarex.pws.decorator.TransactionsDecorator">
    <display:setProperty name="export.banner" value=""/>
    <display:setProperty name="export.pdf.filename" value="transactions.pdf"/>
    <display:setProperty name="export.excel.filename" value="transactions.xls"/>
    <display:setProperty name="export.rtf.filename" value="transactions.rtf"/>
    <display:column property="date" title="Дата" format="{0,date,dd.MM.yyyy HH:mm:ss}"/>
    <display:column property="cardNumber" title="Карта"/>
    <c:if test="${sessionScope.showCardHolder}">
        <display:column property="cardholderName" title="Держатель"/>
    </c:if>
    <c:if test="${!user.lnr}">
        <display:column property="typeName" title="Тип"/>
    </c:if>
    <display:column property="serviceName" title="Услуга"/>
    <display:column property="posName" title="АЗС"/>
    <display:column property="amount" title="Количество"/>
    <c:if test="${!user.lnr}">
        <display:column property="price" title="Цена" format="{0,number,${cp}}"/>
    </c:if>
    <display:column property="cost" title="Стоимость" format="{0,number,${cp}}"/>
    <c:if test="${sessionScope.showRfidInfo}">
        <display:column property="rfidTag" title="RFID"/>
    </c:if>
    <c:if test="${sessionScope.colorOverPetrolTank}">
        <display:column title="Сверх бака">
            <c:if test="${transactions.overTank}"><span style="color: red">сверх бака</span></c:if>
        </display:column>
    </c:if>
</display:table>
</c:if>
<c:if test="${sessionScope.showSum}">
<h3>Суммы по услугам</h3>
<table border="1">
    <tr><th>Услуга</th><th>Количество</th><th>Стоимость</th></tr>
    <c:forEach var="sum" items="${sessionScope.serviceSum}">
        <tr><td><c:out value="${sum.service_name}"/></td>
            <td><fmt:formatNumber value="${sum.amount}" pattern="${sum.is_currency == 1 ? cp : ap}"/></td>
            <td><fmt:formatNumber value="${sum.cost}" pattern="${cp}"/></td></tr>
    </c:forEach>
</table>
</c:if>
<c:if test="${form.showCardTotal}">
<h3>Итоги по картам</h3>
<table border="1">
    <tr><th>Карта</th><c:if test="${sessionScope.showCardHolder}"><th>Держатель</th></c:if><th>Услуга</th><th>Количество</th><th>Стоимость</th></tr>
    <c:forEach var="total" items="${sessionScope.cardTotal}">
        <tr><td><c:out value="${total.card_number}"/></td>
            <c:if test="${sessionScope.showCardHolder}"><td><c:out value="${total.card_holder_name}"/></td></c:if>
            <td><c:out value="${total.service_name}"/></td>
            <td><fmt:formatNumber value="${total.amount}" pattern="${total.is_currency == 1 ? cp : ap}"/></td>
            <td><fmt:formatNumber value="${total.cost}" pattern="${cp}"/></td></tr>
    </c:forEach>
</table>
</c:if>
</body>
</html>
