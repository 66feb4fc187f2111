/*
 * Holds values of any type by name, beside a separate map of integer type codes per key. The two
 * maps are filled independently, so a key may have a value, a type code, both or neither.
 */
package com.zalvavio.musicxandroid.common

class Dictionary
{
    private val map = HashMap<String, Any>()
    private val dataTypeMap = HashMap<String, Int>()

    val keys: Array<String>
        get() = map.keys.toTypedArray()

    val size: Int
        get() = map.size

    val isEmpty: Boolean
        get() = map.isEmpty()

    fun has(key: String): Boolean {
        return map.containsKey(key)
    }

    fun addString(key: String, value: String) {
        map[key] = value
    }

    fun getString(key: String): String {
        // A missing key yields the text "null", not a Kotlin null.
        return (map[key] as String?).toString()
    }

    fun getStringToInt(key: String): Int {
        // Returns -1 only for an absent key, and a non-numeric stored string makes toInt throw.
        val temp = map[key] as String?
        return temp?.toInt() ?: -1
    }

    fun addObject(key: String, value: Any) {
        map[key] = value
    }

    fun getObject(key: String): Any? {
        return map[key]
    }

    fun setType(key: String, type: Int) {
        dataTypeMap[key] = type
    }

    fun getType(key: String): Int {
        return dataTypeMap[key] as Int
    }

    // A shallow copy: the maps are new, but the stored objects are shared with the original.
    fun copy(): Dictionary {
        val dic = Dictionary()

        map.entries.forEach() { entry ->
            dic.map[entry.key] = entry.value
        }
        dataTypeMap.forEach { (key, value) ->
            dic.dataTypeMap[key] = value
        }

        return dic
    }

    companion object {
        val DATA_STRING = 0
        val DATA_INTEGER = 1
        val DATA_ARRAYLIST_DIC = 2
    }

    // Reads the "Type" entry as text, so "3" gives 3, while a missing or non-numeric entry gives
    // 0.
    fun getItemType(): Int
        {
            val type = getObject("Type")
            if (type != null)
            {
                return type.toString().toIntOrNull() ?: 0
            }
            else
            {
                return 0
            }
        }

}
