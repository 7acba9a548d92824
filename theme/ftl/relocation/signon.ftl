<#ftl output_format="HTML" encoding="UTF-8">
<#-- Sign-on form rendered by 017_web SignOn.java; it posts back to the same address. -->
<#assign t = (dictionary.web)!{}>
<!DOCTYPE html>
<html lang="${(locale.language)!"fr"}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${signOnTitle!"Sign in"} - ${appName!"Relocation"}</title>
</head>
<body>
<h1>${appName!"Relocation"}</h1>
<h2>${signOnTitle!"Sign in"}</h2>
<p>${signOnSubtitle!""}</p>
<#if fail?? && fail?has_content>
<p role="alert"><strong>${t.signOnFailed!"Wrong username or password."}</strong></p>
</#if>
<form method="post" action="${actionUri!""}">
<p><label for="username">${t.signOnUsername!"Username"}</label><br>
<input type="text" id="username" name="${paramUsername!"principal"}" autocomplete="username" required autofocus></p>
<p><label for="password">${t.signOnPassword!"Password"}</label><br>
<input type="password" id="password" name="${paramPassword!"credentials"}" autocomplete="current-password" required></p>
<input type="hidden" id="hashUri" name="hashUri" value="">
<p><button type="submit">${t.signOnSubmit!"Sign in"}</button></p>
</form>
<p><a href="${contextUri!"/"}iforgot">${t.signOnForgot!"Forgot your password?"}</a></p>
<script>document.getElementById("hashUri").value = window.location.hash;</script>
</body>
</html>
