<#ftl output_format="HTML" encoding="UTF-8">
<#-- Home page rendered by 017_web Home.java for a signed-on user. -->
<#assign t = (dictionary.web)!{}>
<!DOCTYPE html>
<html lang="${(locale.language)!"fr"}">
<head>
<meta charset="UTF-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>${t.appName!"Relocation"}</title>
</head>
<body>
<h1>${t.appName!"Relocation"}</h1>
<#if user??>
<p>${t.homeWelcome!"Welcome"}, <#if userName??>${userName(user)}<#else>${user.principal!""}</#if></p>
</#if>
<#if showHomeSearch!false>
<p>${t.homeHomeSearch!"Your home search is under way."}</p>
</#if>
<#if validatedServices?? && validatedServices?has_content>
<h2>${t.homeServices!"Your validated services"}</h2>
<ul>
<#list validatedServices as vs>
<li>${(vs.relocationService.name)!""}<#if (vs.contact)?? && userName??> (${userName(vs.contact)})</#if></li>
</#list>
</ul>
<#elseif (profile!"") == "XP">
<p>${t.homeNoService!"No validated service yet."}</p>
</#if>
<#if user?? && nextLocaleCode?? && nextLocaleName??>
<p><button type="button" id="switchLocale" data-href="${contextUri!"/"}locale/${nextLocaleCode(user)}" title="${t.homeSwitchLocale!"Change language"}">${nextLocaleName(user)}</button></p>
<script>
document.getElementById("switchLocale").onclick = function () {
  var r = new XMLHttpRequest();
  r.open("PUT", this.getAttribute("data-href"));
  r.setRequestHeader("X-Requested-With", "XMLHttpRequest");
  r.onload = function () { window.location.reload(); };
  r.send();
};
</script>
</#if>
<p><a href="${contextUri!"/"}signoff">${t.homeSignOff!"Sign out"}</a></p>
</body>
</html>
