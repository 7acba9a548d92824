<#ftl output_format="HTML" encoding="UTF-8">
<#-- Password reset request form rendered by 005_directory selfcare/Forgot.java; posts "email". -->
<#assign t = (dictionary.directory)!{}>
<!DOCTYPE html>
<html lang="${(locale.language)!"fr"}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${t.forgotTitle!"Forgotten password"} - ${t.appName!"Relocation"}</title>
</head>
<body>
<h1>${t.forgotTitle!"Forgotten password"}</h1>
<p>${t.forgotIntro!""}</p>
<form method="post" action="${actionUri!""}">
<p><label for="email">${t.forgotEmail!"E-mail address"}</label><br>
<input type="email" id="email" name="email" autocomplete="email" required autofocus></p>
<p><button type="submit">${t.forgotSubmit!"Send"}</button></p>
</form>
<p><a href="${contextUri!"/"}signon">${t.forgotBack!"Back to sign-in"}</a></p>
</body>
</html>
