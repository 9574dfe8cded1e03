<%@ page contentType="text/html; charset=UTF-8" import="fr.dratatec.tropgene.ModuleListManager" %>
<html>
<head><title>Modules</title></head>
<body>
<ul>
<% for (String sModule : ModuleListManager.getAvailableModules()) { %>
  <li><a href="../ModuleListManager?module=<%= sModule %>&amp;action=viewCriteria"><%= sModule %></a></li>
<% } %>
</ul>
</body>
</html>
