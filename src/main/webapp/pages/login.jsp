<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<html>
<head><title>PWS: вход</title></head>
<body>
<h2>Вход в личный кабинет</h2>
<html:errors/>
<form action="login.do" method="post">
    <p>Логин: <input type="text" name="login"/></p>
    <p>Пароль: <input type="password" name="password"/></p>
    <p><input type="submit" value="Войти"/></p>
</form>
</body>
</html>
