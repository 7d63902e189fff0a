{
  "userName": "${(userName!"")?json_string}",
  "firstName": "${(firstName!"")?json_string}",
  "lastName": "${(lastName!"")?json_string}",
  "email": "${(email!"")?json_string}",
  "homeFolder": "${(homeFolder!"")?json_string}",
  "available": ${available}
}
