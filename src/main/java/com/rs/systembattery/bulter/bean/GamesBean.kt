package com.rs.systembattery.bulter.bean

/**
 * One page of brain teasers as the JiSu API returns it.
 */
class GamesBean(var msg: String? = null, var result: Result = Result()) {
    class Result(var list: MutableList<BrainsBean>? = null)
}
