/*
 * Gives activities a lazily parsed route taken from their intent, plus helpers that put fragments
 * into the content view. It also adds ListFragment extensions that show string rows and short
 * toasts.
 */
package com.ralreza.prototype.ui.base

import android.app.Activity
import android.app.Fragment
import android.app.ListFragment
import android.widget.ArrayAdapter
import android.widget.Toast
import com.ralreza.prototype.data.proto.RouteProto

open class BaseActivity : Activity() {

    /**
     * Read on first access, so the intent must already be set by then. It is null when the extra
     * is missing.
     */
    protected val baseRoute by lazy { intent.getByteArrayExtra("arg_base_route")?.let(RouteProto.Route::parseFrom) }

    /**
     * add puts the fragment over any already in the content view, while replace removes them
     * first. Both only schedule the change through commit.
     */
    fun addFragment(fragment: Fragment) = fragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()

    fun replaceFragment(fragment: Fragment) = fragmentManager.beginTransaction().replace(android.R.id.content, fragment).commit()
}

/**
 * Each call builds a new adapter, so it replaces the old rows.
 */
fun ListFragment.show(rows: List<String>) { listAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows) }

fun ListFragment.toast(text: String?) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
