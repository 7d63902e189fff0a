{
  "module": {
<#if id??>
    "id": "${id?json_string}",
    "version": "${version?json_string}",
    "enabled": ${enabled}
</#if>
  }
}
