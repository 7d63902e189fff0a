{
  "link": "${link?json_string}"
}
