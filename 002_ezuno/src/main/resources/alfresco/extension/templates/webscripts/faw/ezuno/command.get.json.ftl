{
<#if status??>
  "status": "${status?json_string}",
  "command": "${(command!"")?json_string}",
  "recipient": <#if recipient??>"${recipient?json_string}"<#else>null</#if><#if error??>,
  "error": "${error?json_string}"</#if>
</#if>
}
