/*
 * Shows a paged list of items for one group, keeps it current by polling, and lets the user claim
 * an item. The activity hands the serialized group to the fragment. The fragment asks the
 * presenter for pages, polls every five seconds for the newest item and sends a claim request when
 * an item is tapped. The presenter keeps one in-flight slot per request kind, indexed by the WHAT_
 * codes, and routes each network result through the handler back to the fragment's callbacks.
 */
package com.ralreza.prototype.hongbaolist

import android.app.ListFragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Message
import android.view.View
import android.widget.ListView
import com.google.protobuf.MessageLite
import com.ralreza.library.base.YHandler
import com.ralreza.prototype.R
import com.ralreza.prototype.data.proto.HongBaoProto
import com.ralreza.prototype.data.proto.HongBaoProto.*
import com.ralreza.prototype.data.proto.RouteProto
import com.ralreza.prototype.exception.ApiException
import com.ralreza.prototype.network.*
import com.ralreza.prototype.ui.base.*

class HongBaoListActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(HongBaoListFragment.newInstance(baseRoute, intent.getByteArrayExtra("arg_hongbao_group")))
        }
    }

    companion object {
        fun start(context: Context, route: RouteProto.Route?, group: HongBaoProto.HongBaoGroup) {
            val intent = Intent(context, HongBaoListActivity::class.java)
            intent.putExtra("arg_hongbao_group", group.toByteArray())
            route?.let {
                intent.putExtra("arg_base_route", it.toByteArray())
            }
            context.startActivity(intent)
        }
    }
}

private const val POLL_MILLIS = 5000L
/**
 * These codes index both the presenter's cancelables slots and PARSERS, so PARSERS must list its
 * parsers in the same order.
 */
private const val WHAT_GET_LIST = 0
private const val WHAT_GET_LEAST = 1
private const val WHAT_QIANG = 2
private val PARSERS = listOf(HongBao.HongBaoList.parser(), HongBao.parser(), QiangHongBaoResponse.parser())

class HongBaoListFragment : ListFragment(), HongBaoListContact.View {

    private val handler = YHandler()
    private val presenter by lazy { HongBaoListPresenter(NetModel(activity), handler) }
    private val group by lazy { HongBaoGroup.parseFrom(arguments.getByteArray("group")) }
    private val hongBaos = arrayListOf<HongBao>()
    // The runnable reposts itself on every run, so polling starts once in onCreate and then keeps
    // going. It only sends a request while the fragment is resumed, passing the first (newest) id,
    // or 0 when the list is empty.
    private val poll: Runnable = Runnable {
        if (isResumed) presenter.getLeast(group.id, hongBaos.firstOrNull()?.id ?: 0)
        handler.postDelayed(poll, POLL_MILLIS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.attach(this)
        presenter.getList(group.id, true)
        handler.postDelayed(poll, POLL_MILLIS)
    }

    override fun onDestroy() {
        presenter.detach()
        super.onDestroy()
    }

    override fun onListItemClick(l: ListView, v: View?, position: Int, id: Long) {
        // show() appends a trailing "more" row, so position == hongBaos.size is that row and loads
        // the next page.
        if (position < hongBaos.size) presenter.qiang(hongBaos[position].id) else presenter.getList(group.id, false)
    }

    override fun onGetList(append: Boolean, hongBaoList: List<HongBao>?, exception: Exception?) {
        // A failed load leaves the list untouched and only toasts the error.
        if (hongBaoList == null) return toast(exception?.message)
        if (!append) hongBaos.clear()
        hongBaos.addAll(hongBaoList)
        show()
    }

    override fun onGetLeastHongBao(hongbao: HongBao?, exception: Exception?) {
        // A null result returns silently, even on failure; otherwise the item goes on top as the
        // newest.
        hongBaos.add(0, hongbao ?: return)
        show()
    }

    override fun onQiangResult(response: QiangHongBaoResponse?, exception: Exception?) =
        toast(response?.let { getString(R.string.qiang_result, it.money) } ?: exception?.message)

    private fun show() = show(hongBaos.map { getString(R.string.hong_bao_item, it.id) } + getString(R.string.more))

    companion object {
        fun newInstance(route: RouteProto.Route?, groupBytes: ByteArray?) = HongBaoListFragment().apply {
            arguments = Bundle().apply { putByteArray("group", groupBytes) }
        }
    }
}

class HongBaoListPresenter(private val netModel: NetModel, private val lHandler: YHandler) : HongBaoListContact.Presenter {

    private var view: HongBaoListContact.View? = null
    /**
     * There is one slot per WHAT_ code; a non-null slot means that kind of request is in flight,
     * and request() refuses a second one with -1.
     */
    private val cancelables = arrayOfNulls<Cancelable>(3)
    private var page = 0
    private var requestedPage = 0

    override fun getList(groupId: Int, refresh: Boolean): Int {
        // The page is only chosen when no list request is in flight, so a repeated call while busy
        // keeps the earlier page and gets -1. Example: with page 2 and refresh false, page 3 is
        // requested.
        if (cancelables[WHAT_GET_LIST] == null) requestedPage = if (refresh) 0 else page + 1
        return request(WHAT_GET_LIST, "hongBao/getList", GetListRequest.newBuilder().setGroupId(groupId).setPage(requestedPage))
    }

    override fun getLeast(groupId: Int, leastId: Int) =
        request(WHAT_GET_LEAST, "hongBao/getLeast", GetLeastRequest.newBuilder().setGroupId(groupId).setLeastId(leastId))

    override fun qiang(hongbaoId: Int) = request(WHAT_QIANG, "hongBao/qiang", QiangRequest.newBuilder().setId(hongbaoId))

    private fun request(what: Int, path: String, body: MessageLite.Builder): Int {
        if (cancelables[what] != null) return -1
        cancelables[what] = netModel.request(path, body.build().toByteArray(), ParseCallback(what))
        return 0
    }

    override fun attach(view: HongBaoListContact.View) {
        this.view = view
        lHandler.register(this)
    }

    override fun detach() {
        lHandler.unregister()
        // Every in-flight request is cancelled and its slot cleared, so a later attach starts with
        // all request kinds free.
        cancelables.forEach { it?.cancel() }
        cancelables.fill(null)
    }

    override fun handleMessage(msg: Message) {
        val v = view ?: return
        val exception = msg.obj as? Exception
        when (msg.what) {
            WHAT_GET_LIST -> {
                // page only advances on success, so a failed next-page load is retried with the
                // same number. append is false only for page 0, which replaces the list.
                if (exception == null) page = requestedPage
                v.onGetList(requestedPage != 0, (msg.obj as? HongBao.HongBaoList)?.hongBaosList, exception)
            }
            WHAT_GET_LEAST -> v.onGetLeastHongBao(msg.obj as? HongBao, exception)
            WHAT_QIANG -> v.onQiangResult(msg.obj as? QiangHongBaoResponse, exception)
        }
        // Freeing the slot after delivery lets the next request of this kind go out.
        cancelables[msg.what] = null
    }

    inner class ParseCallback(private val what: Int) : NetCallback {
        /**
         * Code 1 counts as success. Any other code, or a parse failure, is sent as an exception
         * object, which handleMessage separates from results by type.
         */
        override fun onSuccess(code: Int, msg: String?, data: ByteArray?, cacheKey: String?) = lHandler.send(what,
            if (code != 1) ApiException(code, msg) else try { PARSERS[what].parseFrom(data) } catch (e: Exception) { e })

        override fun onFailure(e: Exception?) = lHandler.send(what, e)
    }
}
