// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2), with the members the app calls: requestEach asks
// the system for the permissions not yet granted (through a headless fragment) and emits one Permission a name;
// requestEachCombined emits one Permission for them all, granted when each is.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Has no shouldShowRequestPermissionRationale, which the library's Permission carries.
 */
class Permission(val name: String, val granted: Boolean)

class RxPermissions(private val activity: FragmentActivity) {

    constructor(fragment: Fragment) : this(fragment.requireActivity())

    fun requestEach(vararg names: String): Observable<Permission> {
        val missing = names.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) return Observable.fromIterable(names.map { Permission(it, true) })
        val fm = activity.supportFragmentManager
        val fragment = fm.findFragmentByTag(TAG) as? RequestFragment
            ?: RequestFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
        val answers = PublishSubject.create<Map<String, Boolean>>()
        fragment.answers = answers
        @Suppress("DEPRECATION")
        fragment.requestPermissions(missing.toTypedArray(), REQUEST_CODE)
        return answers.take(1).flatMap { answer ->
            Observable.fromIterable(names.map { Permission(it, answer[it] ?: (it !in missing)) })
        }
    }

    fun requestEachCombined(vararg names: String): Observable<Permission> =
        requestEach(*names).toList().toObservable().map { all -> Permission(names.joinToString(), all.all { it.granted }) }

    class RequestFragment : Fragment() {
        var answers: PublishSubject<Map<String, Boolean>>? = null

        @Deprecated("Deprecated in Java")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            if (requestCode != REQUEST_CODE) return
            answers?.onNext(permissions.indices.associate {
                permissions[it] to (grantResults.getOrNull(it) == PackageManager.PERMISSION_GRANTED)
            })
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
        const val REQUEST_CODE = 42
    }
}
