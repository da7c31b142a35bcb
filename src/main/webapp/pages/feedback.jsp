<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html>
<head><title>PWS: обратная связь</title></head>
<body>
<p><a href="home.do">На главную</a></p>
<h2>Обратная связь</h2>
<html:messages id="err"><p class="error"><c:out value="${err}"/></p></html:messages>
<html:messages id="msg" message="true"><p class="message"><c:out value="${msg}"/></p></html:messages>
<html:form action="/feedback" method="post">
    <p>Ваше имя: <html:text property="clientName" size="40"/></p>
    <p>Электронная почта для ответа: <html:text property="clientMail" size="40"/></p>
    <p>Текст обращения:<br/><html:textarea property="mailContent" rows="8" cols="60"/></p>
    <p><input type="submit" value="Отправить"/></p>
</html:form>
</body>
</html>
