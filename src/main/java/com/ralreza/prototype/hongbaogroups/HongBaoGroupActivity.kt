/*
 * HongBaoGroupActivity is started with an optional serialized route, and on first creation it
 * shows a HongBaoGroupFragment built from baseRoute. The fragment attaches its presenter, asks for
 * the group list and shows each group as a formatted string row. A row click asks the presenter to
 * query that group. Results come back through the View callbacks, where a null value means
 * failure. The fragment detaches the presenter in onDestroy, which cancels any pending requests.
 */
package com.ralreza.prototype.hongbaogroups

import android.app.ListFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ListView
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.R
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.hongbaolist.HongBaoListActivity
import com.ralreza.prototype.network.NetModel
import com.ralreza.prototype.ui.base.*

class HongBaoGroupActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A non-null state means the instance is being restored, so no new fragment is created
        // here.
        if (savedInstanceState == null) {
            replaceFragment(HongBaoGroupFragment.newInstance(baseRoute))
        }
    }

    companion object {
        fun start(context: Context,route: RouteProto.Route?){
            val intent = Intent(context,HongBaoGroupActivity::class.java)
            route?.let {
                // The route travels as protobuf bytes, since the message is not Parcelable.
                intent.putExtra("arg_base_route", it.toByteArray())
            }
            context.startActivity(intent)
        }
    }
}

class HongBaoGroupFragment : ListFragment(), HongBaoGroupContact.View {

    /**
     * Built lazily on first use, which is in onCreate, once activity is available to NetModel.
     */
    private val presenter by lazy { HongBaoGroupPresenter(NetModel(activity), YHandler()) }
    private var groups = listOf<HongBaoGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Attach comes before the request so that handleMessage finds a view when the result
        // arrives.
        presenter.attach(this)
        presenter.getGroupList()
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    /**
     * Index positions line up with groups because both come from the same list in onGroupList.
     */
    override fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) = presenter.queryRight(groups[position])

    override fun onGroupList(groups: List<HongBaoGroup>?, exception: Exception?) {
        // A null list signals failure, and the exception message is toasted instead.
        if (groups == null) return toast(exception?.message)
        this.groups = groups
        show(groups.map { getString(R.string.group_item, it.id, it.endTime) })
    }

    /**
     * The presenter sets right only on server code 0, which shows its msg; code 1 returns the
     * group without right, which opens the list screen.
     */
    override fun onQueryRight(group: HongBaoGroup?, exception: Exception?) = when {
        group == null -> toast(exception?.message)
        group.hasRight() -> toast(group.right.msg)
        else -> HongBaoListActivity.start(activity, arguments.getByteArray("route")?.let(RouteProto.Route::parseFrom), group)
    }

    companion object {
        fun newInstance(route: RouteProto.Route?) = HongBaoGroupFragment().apply {
            // A null route stores a null array, so getByteArray returns null and parsing is
            // skipped later.
            arguments = Bundle().apply { putByteArray("route", route?.toByteArray()) }
        }
    }
}
