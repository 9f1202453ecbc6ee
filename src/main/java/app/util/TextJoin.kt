package app.util

/** Two texts read as one (a label and its parenthesised detail, SupportActionHandler kind 1). */
fun combineBoth(first: String, second: String): String = first + second
