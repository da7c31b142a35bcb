<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="display" uri="http://displaytag.sf.net" %>
<html>
<head><title>PWS: выбор карты</title>
<script type="text/javascript">
    // Puts the chosen card into the card field of the page that opened the picker (no card: all
    // cards) and closes the picker.
    function win(card, holder) {
        var value = (card === undefined) ? '' : String(card);
        if (window.opener && !window.opener.closed) {
            var fields = window.opener.document.getElementsByName('cardId');
            if (fields.length > 0) {
                fields[0].value = value;
            }
        }
        window.close();
    }
</script>
</head>
<body>
<h2>Выбор карты</h2>
<html:form action="/selectCard" method="post">
    <html:hidden property="filterType"/>
    <p>Номер карты:
        <html:select property="cardFilterID"><html:option value="0">-</html:option><html:optionsCollection property="cardFilterList"/></html:select>
        <html:text property="cardFilter" size="20"/>
        <input type="submit" value="Найти"/></p>
</html:form>
<display:table name="${selectCardForm.cardsForDisplay}" id="card" requestURI="selectCard.do" pagesize="20"
               decorator="com.cyrarex.pws.decorator.SelectCardNoHolderDecorator">
    <display:column property="id" title="Карта"/>
    <display:column property="cardholderName" title="Держатель"/>
</display:table>
</body>
</html>
