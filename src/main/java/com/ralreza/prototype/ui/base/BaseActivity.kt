package com.ralreza.prototype.ui.base

import android.app.Activity
import android.app.Fragment
import com.ralreza.prototype.data.proto.RouteProto

open class BaseActivity : Activity() {

    protected val baseRoute by lazy { intent.getByteArrayExtra("arg_base_route")?.let(RouteProto.Route::parseFrom) }

    fun addFragment(fragment: Fragment) = fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()

    fun replaceFragment(fragment: Fragment) = fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
}
