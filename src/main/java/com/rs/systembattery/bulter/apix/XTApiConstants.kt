package com.rs.systembattery.bulter.apix

const val IS_DEBUG = false

const val debugUrl = "https://t-app-api.backend.example/"
const val newUrl   = "https://app-api.backend.example/"

const val BaseJiSuUrl   = "https://api.jisuapi.com/"
const val BaseVideoUrl  = "https://api.kuyinyun.com/"

const val NEW_URL   = 1
const val JISU_URL  = 2
const val VIDEO_URL = 3

/**
 * Only 1, 2 and 3 map to a host. Any other value leaves host unset, and reading it throws
 * UninitializedPropertyAccessException.
 */
fun getHost(urlType: Int):String{
    lateinit var host: String
    when(urlType) {
        1-> {
            host = newUrl
        }
        2->{
            host = BaseJiSuUrl
        }
        3->{
            host = BaseVideoUrl
        }
    }
    return host
}
