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
 * Only NEW_URL, JISU_URL and VIDEO_URL map to a host. Any other value leaves host unset, and
 * reading it throws UninitializedPropertyAccessException.
 */
fun getHost(urlType: Int):String{
    lateinit var host: String
    when(urlType) {
        NEW_URL-> {
            host = newUrl
        }
        JISU_URL->{
            host = BaseJiSuUrl
        }
        VIDEO_URL->{
            host = BaseVideoUrl
        }
    }
    return host
}
