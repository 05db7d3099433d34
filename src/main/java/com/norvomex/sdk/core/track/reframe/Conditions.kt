package com.norvomex.sdk.core.track.reframe

// The "[property]" part of a sub-condition: value is a Float for numeric operations, a String for "=".
class PropertyCondition(val property: String, val operation: String, val value: Any)

// The "|>=2d3" part: within the first `days` days, the count of matches compared with `times`.
class DateCondition(val operation: String, val days: Int, val times: Int)
