package com.ralreza.prototype.ui.base

import android.app.ListFragment
import android.widget.ArrayAdapter
import android.widget.Toast

fun ListFragment.show(rows: List<String>) {
    listAdapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, rows)
}

fun ListFragment.toast(text: String?) = Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
