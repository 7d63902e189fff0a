{
  "count": ${count}
}
