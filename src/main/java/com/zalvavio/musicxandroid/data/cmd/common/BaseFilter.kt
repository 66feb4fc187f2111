/*
 * Common base type, so one filter list can hold any kind of filter.
 */
package com.zalvavio.musicxandroid.data.cmd.common

abstract class BaseFilter
