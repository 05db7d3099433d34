/*
 * Parses a rule string of the form eventName[propertyName]condition|dateCondition into a
 * SubCondition, then decides whether an incoming event and its parameter map satisfy that rule.
 * format splits the expression at the first "[", "]" and "|" and fills in the event name, an
 * optional PropertyCondition and an optional DateCondition. isMeet checks the event name, then the
 * day window since first start, then the property, and finally counts matches against the date
 * condition. Counters, running sums and the met flag persist across calls in LocalStorage under
 * keys built by formatKey. Once the flag is stored as true, it stays until clear removes those
 * keys.
 */
package com.norvomex.sdk.core.track.reframe

import com.norvomex.sdk.base.storage.LocalStorage

/**
 * The constructor is private, so instances come only from format.
 */
class SubCondition private constructor() {
    /**
     * index is part of every storage key, so sub-conditions with the same reEvent but different
     * indexes keep separate counters and flags.
     */
    var index: Int = 0
    private var reEvent: String = ""
    private var eventName: String? = null
    private var property: PropertyCondition? = null
    private var date: DateCondition? = null

    /*
     * format:
     *  expression: eventName[propertyName]propertyCondition|dateCondition
     *  example: eventName[propertyName]>=24|>=2d3
     *  example: eventName|>2d3
     */
    companion object {
        /**
         * Trace of "buy[price]>=24|>=2d3": "[" is at 3, "]" at 9 and "|" at 14. That gives
         * eventName "buy", property name "price", property text ">=24" and date text ">=2d3". The
         * date text becomes DateCondition(">=", 2, 3), with the two numbers passed in that order.
         */
        fun format(reEvent: String, index: Int, expression: String): SubCondition {
            val leftBracketIndex = expression.indexOf("[")
            val rightBracketIndex = expression.indexOf("]")
            var verticalLineIndex = expression.indexOf("|")
            // Without "|", the date text below is empty and the name and property part runs to the
            // end of the string.
            if (verticalLineIndex == -1) verticalLineIndex = expression.count()

            val subCondition = SubCondition()
            subCondition.reEvent = reEvent
            subCondition.index = index
            if (leftBracketIndex != -1)
                subCondition.eventName = expression.subSequence(0, leftBracketIndex).toString()
            else
                subCondition.eventName = expression.subSequence(0, verticalLineIndex).toString()

            var sPropertyName: String? = null
            var property: String? = null
            // The two indexes can only be equal when both are -1, so a property is parsed only
            // when a "[" is present.
            if (leftBracketIndex != rightBracketIndex && leftBracketIndex != -1) {
                sPropertyName = expression.substring(leftBracketIndex + 1, rightBracketIndex)
                property = expression.substring(rightBracketIndex + 1, verticalLineIndex)
            }
            val sDate = if (verticalLineIndex < expression.count())
                expression.substring(verticalLineIndex + 1, expression.count())
            else
                ""

            // At least one of the event name or the property name must be present. "[level]>=3" is
            // accepted with an empty event name, which later matches any event.
            if (sPropertyName.isNullOrEmpty() && subCondition.eventName.isNullOrEmpty()) {
                throw IllegalArgumentException("${expression}-->事件名、属性同时不存在!!!")
            }

            if (!sPropertyName.isNullOrEmpty()) {
                if (!property.isNullOrEmpty()) {
                    // The order of checks matters because contains also matches a shorter operator
                    // inside a longer one. If ">" were tested before ">=", then ">=24" would leave
                    // "=24", which does not parse as a float.
                    if (property.contains("++>")) {
                        val f = property.replace("++>", "").toFloatOrNull()
                        // A value that does not parse leaves property null, and compareProperty
                        // then treats the rule as having no property condition.
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                "++>",
                                it
                            )
                        }
                    } else if (property.contains("++<")) {
                        val f = property.replace("++<", "").toFloatOrNull()
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                "++<",
                                it
                            )
                        }
                    } else if (property.contains(">=")) {
                        val f = property.replace(">=", "").toFloatOrNull()
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                ">=",
                                it
                            )
                        }
                    } else if (property.contains("<=")) {
                        val f = property.replace("<=", "").toFloatOrNull()
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                "<=",
                                it
                            )
                        }
                    } else if (property.contains(">")) {
                        val f = property.replace(">", "").toFloatOrNull()
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                ">",
                                it
                            )
                        }
                    } else if (property.contains("<")) {
                        val f = property.replace("<", "").toFloatOrNull()
                        subCondition.property = f?.let {
                            PropertyCondition(
                                sPropertyName,
                                "<",
                                it
                            )
                        }
                    } else if (property.contains("=")) {
                        // The operand stays a String with every "=" removed. compareProperty
                        // compares it with ==, so it matches only a map value equal to that
                        // string.
                        val s = property.replace("=", "")
                        subCondition.property = PropertyCondition(sPropertyName, "=", s)
                    }
                } else {
                    // A property name with nothing between "]" and "|" is rejected.
                    throw IllegalArgumentException("${expression}-->属性条件 缺失!!!")
                }
            }

            if (sDate.isNotEmpty()) {
                if (sDate.contains(">=")) {
                    // The date text must be two integers separated by "d". A missing part or a
                    // non-integer throws out of format. Text without a recognised operator leaves
                    // date null.
                    val v = sDate.replace(">=", "").split("d")
                    subCondition.date =
                        DateCondition(">=", v[0].toInt(), v[1].toInt())
                } else if (sDate.contains("<=")) {
                    val v = sDate.replace("<=", "").split("d")
                    subCondition.date =
                        DateCondition("<=", v[0].toInt(), v[1].toInt())
                } else if (sDate.contains(">")) {
                    val v = sDate.replace(">", "").split("d")
                    subCondition.date =
                        DateCondition(">", v[0].toInt(), v[1].toInt())
                } else if (sDate.contains("<")) {
                    val v = sDate.replace("<", "").split("d")
                    subCondition.date =
                        DateCondition("<", v[0].toInt(), v[1].toInt())
                } else if (sDate.contains("=")) {
                    val v = sDate.replace("=", "").split("d")
                    subCondition.date =
                        DateCondition("=", v[0].toInt(), v[1].toInt())
                }
            }
            return subCondition
        }

        //时间条件判定用
        const val ONE_DAY = 86400000
    }


    // 日期条件
    private fun compareDate(): Boolean {
        // No date condition, or days equal to 0, means no day window applies.
        if (date == null) return true
        if (date!!.days == 0) {
            return true
        }

        // If no first-start time is stored, the current time is used, which makes the current day
        // count as day 1.
        val firstStart =
            LocalStorage.getInstance().decodeLong(
                "_first_start_timestamp",
                System.currentTimeMillis()
            )
        // Days are counted from 1 using Long division. For example, 36 hours after first start
        // gives 129600000 / 86400000 + 1 = 2, which passes when days is 3 and fails when days is
        // 1.
        val curDuration = (System.currentTimeMillis() - firstStart) / ONE_DAY + 1

        return curDuration <= date!!.days
    }


    // 事件名称条件
    private fun compareEventName(event: String): Boolean {
        if (eventName.isNullOrEmpty()) return true

        return event == eventName
    }

    // 属性条件
    private fun compareProperty(param: Map<String, Any?>? = null): Boolean {
        // A missing parameter map, or a map without the property, fails. A rule with no property
        // condition always passes.
        if (property == null) return true
        if (param == null) return false
        if (!param.containsKey(property!!.property)) return false

        val value = param[property!!.property]
        if (property!!.operation == "=") {
            return property!!.value == value
        } else if (property!!.operation == "++>" || property!!.operation == "++<") {
            val curValue = "${value}".toDouble()
            val target = "${property!!.value}".toDouble()
            //如果是累加值，其值 为  之前累加值 + 此次新增值
            val key = formatKey("accumulate-value")
            var localValue = LocalStorage.getInstance().decodeDouble(key)
            localValue += curValue
            LocalStorage.getInstance().encodeDouble(key, localValue)
            if (property!!.operation == "++>") {
                return localValue > target
            } else if (property!!.operation == "++<") {
                return localValue < target
            }
        } else {

            val curValue = "${value}".toDouble()
            val target = "${property!!.value}".toDouble()

            return when (property!!.operation) {
                "<" -> {
                    curValue < target
                }

                ">" -> {
                    curValue > target
                }

                "<=" -> {
                    curValue <= target
                }

                ">=" -> {
                    curValue >= target
                }

                else -> {
                    false
                }
            }
        }
        return false
    }

    /**
     * The key leaves out the threshold value and the date condition. Changing only those keeps the
     * same stored counters.
     */
    private fun formatKey(tag: String): String {
        val propertyConditionKey = property?.let {
            it.property + "-" + it.operation
        } ?: ""
        return ("${reEvent}-${index}-${eventName ?: ""}-$propertyConditionKey-${tag}").hashCode()
            .toString()
    }

    private fun loadRecordedState(key: String): Boolean {
        return LocalStorage.getInstance().decodeBoolean(key, false)
    }

    private fun recordStatus(key: String, status: Boolean) {
        LocalStorage.getInstance().encodeBoolean(key, status)
    }

    /**
     * Removes the match count, the running sum and the met flag for this sub-condition. Storage
     * errors are ignored.
     */
    fun clear() {
        try {
            val key = formatKey("meet-times")
            LocalStorage.getInstance().removeValueForKey(key)

            val key1 = formatKey("accumulate-value")
            LocalStorage.getInstance().removeValueForKey(key1)

            val key2 = formatKey("record-status")
            LocalStorage.getInstance().removeValueForKey(key2)
        } catch (_: Exception) {

        }
    }

    /**
     * Returns whether this event completes the sub-condition, updating persistent state as a side
     * effect.
     */
    fun isMeet(event: String, param: Map<String, Any?>? = null): Boolean {

        //如果已经记录满足
        val recordedStateKey = formatKey("record-status")
        val recordedState = loadRecordedState(recordedStateKey)
        // A stored true short-circuits every later call, so a met condition cannot revert without
        // clear.
        if (recordedState) {
            //确保判定条件满足时不再变更
            return true
        }

        //事件名、日期、属性条件都满足才算触发
        val isMeet =
            compareEventName(event) && compareDate() && compareProperty(param)
        // Because && short-circuits and compareProperty is evaluated last, the running sum grows
        // only for events that already passed the name and day checks.
        if (!isMeet) return false

        //判定日期条件是否满足，如果没有日期控制，到此就算触发
        if (date == null) {
            recordStatus(recordedStateKey, true)
            return true
        }

        //日期条件 为0表示 永久生效（没有天数限制），也算触发（例如，点击某个按钮）
        if (date!!.days == 0) {
            recordStatus(recordedStateKey, true)
            return true
        }

        //日期条件控制了 满足条件的次数（例如2天内点击 >2）
        val key = formatKey("meet-times")
        // Counts matching events inside the day window. For operation ">" with times 2, the first
        // and second matches are false and the third is true, which is then stored permanently.
        val times = LocalStorage.getInstance().decodeInt(key) + 1
        LocalStorage.getInstance().encodeInt(key, times)

        val isMeets = when (date!!.operation) {
            "<" -> {
                times < date!!.times
            }

            "=" -> {
                times == date!!.times
            }

            ">" -> {
                times > date!!.times
            }

            "<=" -> {
                times <= date!!.times
            }

            ">=" -> {
                times >= date!!.times
            }

            else -> {
                false
            }
        }
        // A false result is stored too, so later calls re-evaluate. With "<" and times 2, the
        // first match gives 1 < 2, which is true and sticks.
        recordStatus(recordedStateKey, isMeets)  //更新状态，此时双重判定，既然日期条件控制不成功，以别的也是不满足的
        return isMeets
    }
}
