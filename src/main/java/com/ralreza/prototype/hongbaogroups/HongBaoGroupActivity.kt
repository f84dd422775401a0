package com.ralreza.prototype.hongbaogroups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.ui.base.BaseActivity

class HongBaoGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation; after recreation the restored fragment is kept, so adding
        // another would duplicate it.
        if (savedInstanceState == null) {
            replaceFragment(HongBaoGroupFragment.newInstance(baseRoute))
        }
    }

    companion object {
        fun start(context: Context,route: RouteProto.Route?){
            var intent = Intent(context,HongBaoGroupActivity::class.java)
            route?.let {
                // The route travels as protobuf bytes; a null route adds no extra.
                intent.putExtra("arg_base_route", it.toByteArray())
            }
            context.startActivity(intent)
        }
    }
}
