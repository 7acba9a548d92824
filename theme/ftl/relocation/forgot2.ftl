<#ftl output_format="HTML" encoding="UTF-8">
<#-- Password reset outcome rendered by 005_directory selfcare/Forgot.java. After a request,
     the code received can be entered here: the form posts "email" and "nonce". -->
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
<#if resetValidated!false>
<p>${t.forgotValidated!"Your password has been reset."}</p>
<#elseif resetRejected!false>
<p role="alert">${t.forgotRejected!"This code is not valid or has expired."}</p>
<#elseif resetInitiated!false>
<p>${t.forgotInitiated!"A message with a reset code has been sent to you."}</p>
<form method="post" action="${actionUri!""}">
<p>${t.forgotCodeIntro!""}</p>
<p><label for="email">${t.forgotEmail!"E-mail address"}</label><br>
<input type="email" id="email" name="email" autocomplete="email" required></p>
<p><label for="nonce">${t.forgotCode!"Code"}</label><br>
<input type="text" id="nonce" name="nonce" autocomplete="off" required autofocus></p>
<p><button type="submit">${t.forgotCodeSubmit!"Reset"}</button></p>
</form>
<#else>
<p role="alert">${t.forgotNotInitiated!"No reset could be started for this address."}</p>
</#if>
<p><a href="${contextUri!"/"}signon">${t.forgotBack!"Back to sign-in"}</a></p>
</body>
</html>
